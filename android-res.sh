#!/bin/bash
# Turns the AARs that Maven copied into target/aar/{main,all} into class files and one
# compiled resource apk (aapt v1), and tells Robolectric where that apk is.
#   main AARs (compile/runtime scope): classes.jar + libs/*.jar -> target/classes, res -> aapt
#   test-only AARs (e.g. androidx.test:monitor): classes.jar -> target/test-classes
# usage: android-res.sh <app-package>      (run from the project base dir)
set -euo pipefail
PKG=$1
FRAMEWORK=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
T=$PWD/target; X=$T/aar/x
rm -rf "$X" "$T/generated-sources/r"; mkdir -p "$X" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
RES=(); PKGS=()
for aar in "$T"/aar/all/*.aar; do
  name=$(basename "$aar" .aar); d=$X/$name
  unzip -qo "$aar" -d "$d"
  if [ -e "$T/aar/main/$name.aar" ]; then out=$T/classes; else out=$T/test-classes; fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
  [ "$out" = "$T/classes" ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  # the old support library is there only for the classes betterspinner calls; its res clash with androidx
  [[ $name == com.android.support.* ]] && continue
  # aapt v1 (Android 10, API-29 framework) cannot read some aapt2-era resources: adapt them
  rm -rf "$d"/res/*-v3[0-9] "$d"/res/*-v3[0-9]-*            # qualifiers above API 29
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g' \
    -e 's|<attr format="[^"]*" name="(android:[^"]*)"|<attr name="\1"|g' \
    -e 's|<dimen name="([^"]*)">([-0-9.]+%)</dimen>|<item name="\1" type="dimen" format="fraction">\2</item>|g' {} +
  find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i 's|"@id/|"@+id/|g' {} +
  RES+=(-S "$d/res")
  PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay --min-sdk-version 26 --target-sdk-version 29 \
  -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" $([ -d src/main/assets ] && echo -A src/main/assets) \
  -I "$FRAMEWORK" ${FRAMEWORK_EXTRA:+-I "$FRAMEWORK_EXTRA"} --extra-packages "$EXTRA" -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=$PKG
PROPS
