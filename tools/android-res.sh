#!/bin/sh
# Unpacks the Android libraries (aars) that Maven copied to target/aars: their classes go to
# target/classes, their resources and Capacitor's go with the app's through Debian's aapt, which
# makes R.java for every package and the resources apk that Robolectric reads.
set -e
T=target; CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf $T/aar $T/r $T/assets; mkdir -p $T/aar $T/r $T/classes $T/assets $T/test-classes/com/android/tools
res=""; pkgs="com.getcapacitor.android"
for f in $T/aars/*.aar; do
  d=$T/aar/$(basename $f .aar); unzip -qo $f -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $T/classes; done
  if [ -n "$(ls $d/res 2>/dev/null)" ]; then
    # Quirks Debian's aapt (API 29) does not take: bare <id/> items and the API 31 attr lStar.
    [ -f $d/res/values/values.xml ] && sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g; /<attr name="android:lStar"\/>/d' $d/res/values/values.xml
    res="$res -S $d/res"; pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
  fi
  [ -d $d/assets ] && cp -r $d/assets/. $T/assets/
done
cp -r $CAP/assets/. $T/assets/
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res \
  -S $CAP/res $res -A $T/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/r --extra-packages $pkgs -F $T/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.welvalix.zappa\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
