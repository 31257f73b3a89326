#!/bin/bash
# Run by Maven in generate-sources: unpacks the AARs that Maven copied to target/aar, puts their classes
# on the class path and makes R.java and the resource apk (target/resources.ap_) with Debian's aapt.
set -e
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f $FRAMEWORK ] || ! command -v unzip >/dev/null; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi
rm -rf $T/aar/x $T/generated-sources/r
mkdir -p $T/aar/x $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res=() pkgs=()
for aar in $T/aar/all/*.aar; do
  name=$(basename $aar .aar) d=$T/aar/x/$name out=$T/classes
  [ -f $T/aar/main/$name.aar ] || out=$T/test-classes
  unzip -qo $aar -d $d
  for jar in $d/classes.jar $d/libs/*.jar; do
    [ -f $jar ] && unzip -qqo $jar -d $out -x 'META-INF/*'
  done
  [ $out = $T/classes ] || continue
  [ -d $d/res ] && res+=(-S $d/res)
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
done
# aapt v1 rejects three forms that these AARs use
find $T/aar/x -path '*/res/values*/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
  -e 's/\(<attr name="android:[^"]*"\) format="[^"]*"/\1/g' -e 's/<attr format="[^"]*" \(name="android:\)/<attr \1/g' {} +
find $T/aar/x -path '*/res/layout*/*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I $FRAMEWORK -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$extra"
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/resources.ap_
PROPS
