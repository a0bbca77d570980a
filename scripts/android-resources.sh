#!/usr/bin/env bash
# Run by the Maven build (generate-sources): puts the classes of the AARs that the build copied
# into target/aar on the class paths, compiles the app's, Capacitor's and the AARs' res with
# Debian's aapt into one resource apk and the R classes, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
capacitor=node_modules/@capacitor/android/capacitor/src/main
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar/unpacked" "$target/generated-sources/r" "$target/assets"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/assets"

res=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for scope in main test; do
    classes=$target/classes
    [ "$scope" = test ] && classes=$target/test-classes
    for aar in "$target/aar/$scope"/*.aar; do
        dir=$target/aar/unpacked/$(basename "$aar" .aar)
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -e "$jar" ] || continue
            unzip -qo "$jar" -d "$classes"
        done
        [ "$scope" = main ] || continue
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        # androidx.viewpager's R is in src/main/java
        [ "$package" = androidx.viewpager ] || packages+=":$package"
        if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
            # aapt v1 does not know aapt2's short form of an id
            find "$dir/res" -name '*.xml' -path '*/values*' \
                -exec sed -i 's/<id name="\([^"]*\)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g' {} +
            res+=(-S "$dir/res")
        fi
    done
done

# Debian's framework-res.apk is API 29: the attributes of later APIs that the AARs name, with
# their SDK 35 ids, as a second package "android".
extra=$target/aar/android-extra
mkdir -p "$extra/res/values"
echo '<manifest package="android"/>' > "$extra/AndroidManifest.xml"
cat > "$extra/res/values/attrs.xml" <<'EOF'
<resources>
    <attr name="windowSplashScreenBackground" format="color" />
    <attr name="windowSplashScreenAnimatedIcon" format="reference" />
    <attr name="windowSplashScreenAnimationDuration" format="integer" />
    <attr name="windowSplashScreenIconBackgroundColor" format="color" />
    <attr name="lStar" format="float" />
    <public type="attr" name="windowSplashScreenBackground" id="0x0101062c" />
    <public type="attr" name="windowSplashScreenAnimatedIcon" id="0x0101062d" />
    <public type="attr" name="windowSplashScreenAnimationDuration" id="0x0101062e" />
    <public type="attr" name="windowSplashScreenIconBackgroundColor" id="0x01010630" />
    <public type="attr" name="lStar" id="0x01010647" />
</resources>
EOF
aapt package -f -x -M "$extra/AndroidManifest.xml" -S "$extra/res" -F "$extra.apk"

cp -r "$capacitor/assets/." src/main/assets/. "$target/assets/"
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A "$target/assets" \
    -I "$framework" -I "$extra.apk" -m -J "$target/generated-sources/r" --extra-packages "$packages" \
    -F "$target/resources.apk"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.apk
android_custom_package=com.cyvibex.app
EOF
