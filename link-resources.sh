# Links the AARs' and Capacitor's res/ and writes their R classes.
set -e
C=node_modules/@capacitor/android/capacitor/src/main T=target
cp -r $C/java/. $T/gen
S=(-S $C/res) P=
for a in $T/dependency/*.aar; do
  d=${a%.aar}
  unzip -qo $a -d $d
  unzip -qo $d/classes.jar -d $T/classes
  [ -d $d/res ] && S+=(-S $d/res)
  P+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
sed -i 's/<id name=/<item type="id" name=/;/android:lStar/d' $T/dependency/*/res/values*/*.xml
aapt package -fm --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  "${S[@]}" -A $C/assets --extra-packages ${P#:} --custom-package com.getcapacitor.android -J $T/gen -F $T/res.apk
sed -i 's/ColorStateListItem_lStar = [0-9]*/&, ColorStateListItem_android_lStar = ColorStateListItem_lStar/' $T/gen/androidx/core/R.java
