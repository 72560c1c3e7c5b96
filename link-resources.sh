#!/bin/bash
# Links the app's, Capacitor's and the androidx AARs' resources with Debian's aapt: the R classes
# (target/r), the resource apk and the test config Robolectric loads; puts the AARs' classes on the class path.
set -e
cap=node_modules/@capacitor/android/capacitor/src/main; out=$PWD/target/test-classes
res="-S src/main/res -S $cap/res"; packages=com.getcapacitor.android
rm -rf target/aar; mkdir -p target/aar target/r target/classes $out/com/android/tools
for aar in target/aars/*.aar; do
  dir=target/aar/$(basename "$aar" .aar); unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && { unzip -qo "$jar" -d target/classes || [ $? = 11 ]; }; done
  if [ -d "$dir/res" ]; then
    # Debian's aapt knows neither <id name=".."/> nor the API 31 attribute android:lStar.
    find "$dir/res" -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' \
      -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' {} +
    res="$res -S $dir/res"
  fi
  [ -s "$dir/R.txt" ] && packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res -A $cap/assets -J target/r \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages $packages -F $out/resources.apk
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=kr.renvivan.finance\n' \
  "$PWD/src/main/AndroidManifest.xml" "$out/resources.apk" > $out/com/android/tools/test_config.properties
