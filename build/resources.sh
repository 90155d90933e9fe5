#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar: their classes go onto the class path
# (target/classes), their res are linked with src/main/res by Debian's aapt against Debian's
# framework-res.apk into target/resources.ap_, writing R for the app and for each AAR package that
# has resources. Robolectric finds the manifest and that APK through test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf $t/aar-x $t/generated-sources/r
mkdir -p $t/aar-x $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
res=()
pkgs=()
for aar in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes -x 'META-INF/*' 2>/dev/null
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt 1 reads ids only in their <item type="id"> form, and Debian's framework has no lStar
    find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' \
      -e '/<attr name="android:lStar"\/>/d' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I $fw -F $t/resources.ap_ -J $t/generated-sources/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# The test data: an APK of src/test/apk, signed (schemes v2 and v3) with a key made here.
mkdir -p $t/test-data
aapt package -f -M src/test/apk/AndroidManifest.xml -I $fw -F $t/test-data/sample-unsigned.apk
[ -f $t/test-data/test.jks ] || keytool -genkeypair -keystore $t/test-data/test.jks -storepass android \
  -keypass android -alias test -keyalg RSA -keysize 2048 -validity 3650 -dname CN=test >/dev/null 2>&1
apksigner sign --ks $t/test-data/test.jks --ks-pass pass:android --v1-signing-enabled false \
  --v4-signing-enabled false --in $t/test-data/sample-unsigned.apk --out $t/test-data/sample.apk
cat > $t/test-classes/com/android/tools/test_config.properties <<EOT
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.example.qysqclient
EOT
