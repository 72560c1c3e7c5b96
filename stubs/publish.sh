#!/bin/bash
# Stand-in for the publisher's release step: builds a tiny update APK of kr.renvivan.finance with Debian's
# aapt, signs it with a test key made by keytool (apksigner, APK Signature Scheme v2 only) and writes
# manifest.json beside it, every field computed from the files. Usage: stubs/publish.sh DIR [versionCode] [versionName]
set -e
dir=$1; code=${2:-2}; name=${3:-2.0}; package=kr.renvivan.finance; apk=finance-$code.apk
mkdir -p "$dir"; cd "$dir"
[ -f signing.p12 ] || keytool -genkeypair -keystore signing.p12 -storepass release -alias release \
  -keyalg RSA -dname CN=Release -validity 3650 2>/dev/null
keytool -exportcert -keystore signing.p12 -storepass release -alias release -file signer.der 2>/dev/null
cat > AndroidManifest.xml <<XML
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$package"
    android:versionCode="$code" android:versionName="$name">
    <uses-sdk android:minSdkVersion="24" android:targetSdkVersion="35" /><application android:hasCode="false" />
</manifest>
XML
aapt package -f -M AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk -F unsigned.apk
apksigner sign --ks signing.p12 --ks-pass pass:release --v1-signing-enabled false --v2-signing-enabled true \
  --v3-signing-enabled false --v4-signing-enabled false --out $apk unsigned.apk
certificate=$(apksigner verify --print-certs $apk | sed -n 's/^Signer #1 certificate SHA-256 digest: //p')
printf '{"fileName":"%s","packageId":"%s","versionName":"%s","versionCode":%s,"sizeBytes":%s,"sha256":"%s","certificateSHA256":"%s"}\n' \
  $apk $package "$name" $code $(stat -c %s $apk) $(sha256sum $apk | cut -d ' ' -f 1) "$certificate" > manifest.json
