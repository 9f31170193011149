#!/usr/bin/env bash
# Maven's generate-sources step: unpacks the AARs that Maven copied to target/aars, puts their
# classes on the class path and links all Android resources with Debian's aapt into
# target/resources.ap_ (read by Robolectric) and the libraries' R classes.
set -euo pipefail
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S $cap/res)
rm -rf target/aar target/generated-sources/r && mkdir -p target/aar target/generated-sources/r
for aar in target/aars/*/*.aar; do
  dir=target/aar/$(basename "$aar" .aar)
  unzip -q "$aar" -d "$dir"
  out=target/classes; [[ $aar == */test/* ]] && out=target/test-classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [[ -f $jar ]] && unzip -q -o "$jar" -d "$out"
  done
  if [[ -d $dir/res && $aar == */main/* ]]; then
    # Android 10's aapt rejects <id name=".."/> and does not know android:lStar (API 31).
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/' {} +
    res+=(-S "$dir/res")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -A src/main/assets -A $cap/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J target/generated-sources/r -F target/resources.ap_ --custom-package com.getcapacitor.android \
  --extra-packages androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.coordinatorlayout:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.startup:com.google.android.gms.base:com.google.android.gms.common
