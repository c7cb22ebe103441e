#!/usr/bin/env bash
# The build's Android step, which Gradle's Android plugin would do: unpacks the AARs that
# maven-dependency-plugin copied to target/aars, compiles the resources with Debian's aapt into
# R.java (for the app and each AAR package) and the resource apk that Robolectric reads, and puts
# the AARs' classes where javac and the tests find them. Usage: android.sh TARGET_DIR
set -euo pipefail
target=$1
aars=$target/aars
rm -rf "$aars/unpacked"
mkdir -p "$aars/unpacked" "$target/classes" "$target/test-classes"
res=() packages=()
for scope in main test; do
    classes=$target/classes
    [ "$scope" = test ] && classes=$target/test-classes
    for aar in "$aars/$scope"/*.aar; do
        dir=$aars/unpacked/$(basename "$aar" .aar)
        [ -d "$dir" ] && continue
        unzip -q "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
        done
        [ "$scope" = test ] && continue
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        if [ -d "$dir/res" ]; then
            res+=(-S "$dir/res")
            # aapt v1 knows neither API 31's android:lStar nor the <id name="x"/> shorthand
            find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
                -e 's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|' \
                -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} +
        fi
    done
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
