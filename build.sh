#!/bin/bash
# Builds what Maven cannot (pom.xml runs it before compiling; $1 is the JDK): unpacks the AARs'
# classes into target/classes, links their resources and the app's with aapt into R and the
# resource apk that Robolectric reads, and compiles the native library mitck with gcc.
set -e
cd "$(dirname "$0")"
t=target
rm -rf $t/aar-unpacked $t/gen
mkdir -p $t/aar-unpacked $t/classes $t/test-classes/com/android/tools $t/gen $t/jni
res=() packages=()
for aar in $t/aar/*.aar; do
  d=$t/aar-unpacked/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d $t/classes; fi
  done
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")); fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -M src/main/AndroidManifest.xml "${res[@]}" -S src/main/res -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay --extra-packages "$extra" \
  -m -J $t/gen -F $t/resources.ap_
"$1/bin/javac" -nowarn -d $t/classes $(find $t/gen -name R.java)
gcc -shared -fPIC -O2 -Wall -I"$1/include" -I"$1/include/linux" src/main/jni/mitck.c -lcrypto -o $t/jni/libmitck.so
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=my.bririlia.isluap.mitck
END
