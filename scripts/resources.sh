#!/bin/sh
# Puts the classes of the AARs that Maven copied to target/aars on the class path (the test
# class path for androidx.test:monitor) and packs the app's, Capacitor's and the AARs' resources
# and assets into target/resources.apk with Debian's aapt, writing the R classes to target/r.
set -e
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf $T/aar $T/r $T/assets
mkdir -p $T/classes $T/test-classes $T/r $T/assets
S="-S src/main/res -S $CAP/res"
P=com.getcapacitor.android
for a in $T/aars/*.aar; do
  d=$T/aar/$(basename $a .aar)
  mkdir -p $d && unzip -qo $a -d $d
  case $a in */monitor-*|*/espresso-*) c=$T/test-classes ;; *) c=$T/classes ;; esac
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $c
  [ -d $d/res ] || continue
  # This aapt is older than the AARs: it lacks the API 31 attribute lStar and the <id/> form.
  v=$d/res/values/values.xml
  [ -f $v ] && sed -i -e '/android:lStar/d' -e 's|<id name=|<item type="id" name=|g' $v
  S="$S -S $d/res"
  P="$P:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | head -1 | cut -d'"' -f2)"
done
cp -r src/main/assets/. $CAP/assets/. $T/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $S -A $T/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.apk -J $T/r \
  --extra-packages $P
# The first commit holds these two R classes.
rm -f $T/r/my/belbetor/app/R.java $T/r/androidx/viewpager/R.java
