#!/bin/bash
# Run by Maven before compiling: unpacks each AAR that Maven copied to target/aars, puts its
# classes into target/classes, and links every AAR's res/ with ours through Debian's aapt. That
# makes the libraries' R classes and the resource apk that Robolectric reads; app/R.java stays,
# its ids pinned by res/values/public.xml.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
res=(); packages=()
for a in $T/aars/*.aar; do
  d=$T/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $T/classes; fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt reads <id name=".."/> only in its older form.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
    # Debian's framework-res predates android:lStar (API 31): the library's own lStar stands in.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i '/<attr name="android:lStar"\/>/d' {} +
    res+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_
rm $T/generated-sources/r/com/valmevik/app/R.java
find $T/generated-sources/r -name R.java -exec sed -i \
  's/^\(\s*public static \(final \)\?int ColorStateListItem\)_lStar\(=\| = \)\([0-9]*\);/&\n\1_android_lStar=\4;/' {} +
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.valmevik.app
PROPS
