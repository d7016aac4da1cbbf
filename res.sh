#!/bin/sh
# Builds R.java (lime.taxi.driver.id191.R and each library's R) and the resource table with aapt from src/main/res and the libraries' res.
set -e
cd "$(dirname "$0")"
sed -i -e '/android:lStar/d' -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' target/libs/aar-res/*/values/values.xml
S=""; P=""
for f in target/libs/aar-res/*.package; do S="$S -S ${f%.package}"; P="$P:$(cat "$f")"; done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay --extra-packages "${P#:}" -J target/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res $S -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
