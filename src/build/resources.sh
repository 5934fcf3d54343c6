#!/bin/bash
# Unpacks the AARs' classes into target/classes and makes R for the app and each AAR with aapt.
set -euo pipefail
t=target
mkdir -p $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
res=(-S src/main/res); pkgs=()
for a in $t/aar/*.aar; do
  d=${a%.aar}; mkdir -p "$d"; (cd "$d" && unzip -qo "../../../$a")
  [ -f "$d/classes.jar" ] && (cd $t/classes && unzip -qo "../../$d/classes.jar" -x 'META-INF/*')
  # aapt reads <item type="id"> where newer AARs write <id>
  [ -d "$d/res" ] && find "$d/res" -path '*/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)" */>#<item type="id" name="\1"/>#g' {} +
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -d "$d/res" ] && pkgs+=("$p")
done
# the ChatKit replacement in stubs/ keeps its resources there and gets its own R
res+=(-S stubs/chatkit/res); pkgs+=(com.stfalcon.chatkit)
extra=$(IFS=:; echo "${pkgs[*]}")
# assets that served jars bring (VTM's map themes)
jarassets=(); [ -d $t/jar-assets/assets ] && jarassets=(-A $t/jar-assets/assets)
aapt package -f -m --auto-add-overlay -A src/main/assets ${jarassets[@]+"${jarassets[@]}"} -J $t/generated-sources/r -M src/main/AndroidManifest.xml "${res[@]}" \
  ${extra:+--extra-packages $extra} -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.cyrotia.audioguide.spb
P
