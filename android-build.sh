#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs and puts their classes into
# target/classes, zips the server stand-in into the assets, runs aapt over src/main/res and the
# AARs' res against Debian's framework-res.apk, writes Robolectric's test_config and builds the
# JNI launcher stand-in. FRAMEWORK_RES and JDK come from the pom.
T=$PWD/target; mkdir -p $T/aars $T/classes $T/gen $T/assets $T/native $T/test-classes/com/android/tools
RES=""; PKGS=""
for a in $T/aar-files/*.aar; do
  d=$T/aars/$(basename $a .aar); [ -d $d ] && continue
  unzip -qo $a -d $d
  # Debian's aapt reads <id name=".."/> only as <item type="id" name=".."/>.
  # Debian's framework-res predates android:lStar (API 31), which only core's styleable names.
  [ -d $d/res/values ] && sed -i -e 's/<id name=\("[^"]*"\) *\/>/<item type="id" name=\1\/>/g' \
    -e '/<attr name="android:lStar"\/>/d' $d/res/values/*.xml
done
for d in $T/aars/*/; do
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $T/classes
  [ -d $d/res ] && RES="$RES -S $d/res"
  P=$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | head -1 | cut -d'"' -f2)
  [ -n "$P" ] && PKGS="$PKGS${PKGS:+:}$P"
done
rm -f $T/assets/nodejs-project.zip
(cd stubs/server && "$JDK/bin/jar" cfM $T/assets/nodejs-project.zip package.json bootstrap.mjs app.js)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
  -I "$FRAMEWORK_RES" -A $T/assets -F $T/resources.apk -J $T/gen --extra-packages $PKGS
rm -f $T/gen/com/cyvidex/iptv/R.java $T/gen/androidx/recyclerview/R.java
printf '%s\n' "android_merged_manifest=$PWD/src/main/AndroidManifest.xml" \
  "android_resource_apk=$T/resources.apk" "android_merged_assets=$T/assets" \
  "android_custom_package=com.cyvidex.iptv" > $T/test-classes/com/android/tools/test_config.properties
gcc -shared -fPIC -I"$JDK/include" -I"$JDK/include/linux" stubs/jni/node_launcher.c -o $T/native/libnode_launcher.so
echo 'int node_placeholder;' | gcc -shared -fPIC -x c - -o $T/native/libnode.so
