#!/usr/bin/env bash
# Unpacks the library AARs (classes onto the class path, resources for aapt), then makes R for the
# app and every library package and the resource APK that Robolectric reads. Run by Maven.
set -euo pipefail
t=target
fw=/usr/share/android-framework-res/framework-res.apk
# Nothing to do while the resource APK is newer than everything it is made from.
if [ -e $t/resources.ap_ ] && [ -z "$(find pom.xml src/main/AndroidManifest.xml src/main/res src/main/assets -newer $t/resources.ap_ | head -1)" ]; then exit 0; fi
mkdir -p $t/classes $t/test-aar-classes $t/generated-sources/r $t/aars/x
res=() pkgs=()
for aar in $t/aars/main/*.aar $t/aars/test/*.aar; do
  [ -e "$aar" ] || continue
  case "$aar" in */test/*) [ -e "$t/aars/main/$(basename "$aar")" ] && continue ;; esac
  d=$t/aars/x/$(basename "$aar" .aar)
  rm -rf "$d"; unzip -qo "$aar" -d "$d"
  case "$aar" in */test/*) out=$t/test-aar-classes ;; *) out=$t/classes ;; esac
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -e "$jar" ] && { unzip -qo "$jar" -d "$out" -x 'META-INF/*' 2>/dev/null || [ $? = 11 ]; }; done
  [ "$out" = $t/classes ] || continue
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  [ -d "$d/res" ] || continue
  # aapt 1 takes ids only as <item type="id">, no format on an android: attr in a styleable,
  # and no @id/x before its @+id/x: such ids are declared up front.
  find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"( )?/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
  ids=$(comm -23 <(grep -rhoE '@id/[A-Za-z0-9_]+' "$d/res" --include='*.xml' | cut -d/ -f2 | sort -u) \
    <(grep -rhoE 'type="id" name="[^"]*"' "$d/res" | cut -d'"' -f4 | sort -u) || true)
  if [ -n "$ids" ]; then
    mkdir -p "$d/res/values"
    { echo '<resources>'; for i in $ids; do echo "<item type=\"id\" name=\"$i\"/>"; done; echo '</resources>'; } \
      > "$d/res/values/zz_declared_ids.xml"
  fi
  res+=(-S "$d/res")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -v '^com.briravel$' | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I $fw -J $t/generated-sources/r --extra-packages "$extra" -F $t/resources.ap_
mkdir -p $t/classes/com/android/tools
cat > $t/classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.briravel
P
