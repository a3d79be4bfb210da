#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin:copy-dependencies
# has copied every AAR to target/aar-files/main/*.aar (test-scope ones to target/aar-files/test/*.aar).
#  0. unzips each AAR into target/aars/<artifact>-<version>/ (test ones: target/test-aars/...)
#  1. unzips each AAR's classes.jar (and libs/*.jar) into target/classes (test AARs: target/test-classes)
#  2. runs aapt over src/main/res + every AAR's res/ -> target/generated-sources/r/**/R.java + target/resources.ap_
#  3. writes target/test-classes/com/android/tools/test_config.properties for Robolectric
set -euo pipefail
BASE=$1; OUT=$2; PKG=$3; FW=$4; OWN=${5:-}
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW missing: apt-get install -y android-framework-res" >&2; exit 1; }

mkdir -p "$OUT/classes" "$OUT/test-classes/com/android/tools" "$OUT/generated-sources/r"

# 0. unzip the AARs
rm -rf "$OUT/aars" "$OUT/test-aars"; mkdir -p "$OUT/aars" "$OUT/test-aars"
for a in "$OUT"/aar-files/main/*.aar; do [ -f "$a" ] && unzip -qo "$a" -d "$OUT/aars/$(basename "$a" .aar)"; done
for a in "$OUT"/aar-files/test/*.aar; do [ -f "$a" ] && unzip -qo "$a" -d "$OUT/test-aars/$(basename "$a" .aar)"; done

# 1. classes
for d in "$OUT"/aars/*/; do
  for j in "$d"classes.jar "$d"libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$OUT/classes"
  done
done
for d in "$OUT"/test-aars/*/; do
  for j in "$d"classes.jar "$d"libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$OUT/test-classes"
  done
done

# 2. resources: app res first (first -S wins), then each library's res
RES=(-S "$BASE/src/main/res")
PKGS=()
for d in "$OUT"/aars/*/; do
  if [ -d "${d}res" ] && [ -n "$(ls -A "${d}res")" ]; then
    RES+=(-S "${d}res")
  fi
  # an R class is needed for every library that has resources (R.txt not empty)
  if [ -s "${d}R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${d}AndroidManifest.xml" | head -1)
    [ -n "$p" ] && PKGS+=("$p")
  fi
done
# the code's own R packages beside the app's (':'-joined)
[ -n "$OWN" ] && PKGS+=(${OWN//:/ })
ASSETS=()
[ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")
for d in "$OUT"/aars/*/; do [ -d "${d}assets" ] && ASSETS+=(-A "${d}assets"); done
EXTRA=()
[ ${#PKGS[@]} -gt 0 ] && EXTRA=(--extra-packages "$(IFS=:; echo "${PKGS[*]}")")

rm -rf "$OUT/generated-sources/r"; mkdir -p "$OUT/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" "${RES[@]}" "${ASSETS[@]}" \
  -I "$FW" -J "$OUT/generated-sources/r" -F "$OUT/resources.ap_" \
  --custom-package "$PKG" "${EXTRA[@]}"

# 3. Robolectric "build system API" properties (read by org.robolectric.internal.DefaultManifestFactory)
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<EOP
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=$PKG
EOP
