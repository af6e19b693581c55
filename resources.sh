#!/usr/bin/env bash
# Run by Maven before compiling: installs Debian's aapt where it is missing, unpacks the AARs'
# classes into target/classes and links the app's, Capacitor's and every library's resources with
# aapt into target/app.ap_ (the resource apk that Robolectric reads) and the library packages' R
# classes (target/generated-sources/r).
set -euo pipefail
framework=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f $framework ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res
fi
t=target
n=node_modules
rm -rf $t/aar $t/assets $t/generated-sources/r
mkdir -p $t/aar $t/assets $t/generated-sources/r $t/classes
cp -r src/main/assets/. $n/@capacitor/android/capacitor/src/main/assets/. $t/assets
res=(-S src/main/res -S $n/@capacitor/android/capacitor/src/main/res -S $n/@capgo/capacitor-native-biometric/android/src/main/res)
pkgs=ee.forgr.biometric.capacitornativebiometric
for a in $t/aars/*.aar; do
  d=$t/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $t/classes; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    case $p in androidx.coordinatorlayout | androidx.cardview) ;; *) pkgs+=:$p ;; esac
  fi
done
aapt package -f -m --auto-add-overlay --ignore-assets '!.svn:!.git:.*:<dir>_*:!CVS:!thumbs.db:!picasa.ini:!*~:<dir>navigation' \
  -M src/main/AndroidManifest.xml "${res[@]}" -A $t/assets -I $framework \
  -F $t/app.ap_ -J $t/generated-sources/r --custom-package com.getcapacitor.android --extra-packages "$pkgs"
