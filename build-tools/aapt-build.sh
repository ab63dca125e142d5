#!/usr/bin/env bash
# Compiles Android resources with Debian's aapt (v1) and prepares the AAR classes.
# Called by exec-maven-plugin in the generate-sources phase:
#   aapt-build.sh <project basedir> <project build dir> <extra R packages, ':'-separated, may be empty>
# Inputs : <build>/aar-files/*.aar        (main-scope AARs, copied by maven-dependency-plugin)
#          <build>/aar-test-files/*.aar   (test-scope AARs, e.g. androidx.test:monitor)
# Outputs: <build>/generated-sources/r/     R.java for the app package + every AAR package + extras
#          <build>/app-res.apk              compiled resources.arsc + binary manifest + res/ + assets/
#          <build>/classes, <build>/test-classes: contents of each AAR's classes.jar (+ libs/*.jar)
set -euo pipefail
BASE=$1
OUT=$2
EXTRA=${3:-}
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

if ! command -v "$AAPT" >/dev/null 2>&1 || [ ! -f "$FRAMEWORK_RES" ]; then
  echo "aapt or $FRAMEWORK_RES missing: run  apt-get install -y aapt android-framework-res" >&2
  exit 1
fi

# unpack each AAR (a zip) into <build>/aar/<name>/ and <build>/aar-test/<name>/
unpack_aars() { # <dir of .aar files> <dest>
  rm -rf "$2"
  [ -d "$1" ] || return 0
  for f in "$1"/*.aar; do
    [ -f "$f" ] || continue
    n=$(basename "$f" .aar)
    mkdir -p "$2/$n"
    (cd "$2/$n" && jar xf "$f")
  done
}
unpack_aars "$OUT/aar-files" "$OUT/aar"
# aapt v1 does not know the AAPT2 shorthand <id name="x"/> (savedstate >= 1.1 uses it)
for f in "$OUT"/aar/*/res/values*/*.xml; do
  [ -f "$f" ] && grep -q '<id ' "$f" && sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' "$f"
done
unpack_aars "$OUT/aar-test-files" "$OUT/aar-test"

manifest_package() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -n1; }

res_args=(-S "$BASE/src/main/res")
pkgs=()
for d in "$OUT"/aar/*/; do
  d=${d%/}
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  # an AAR whose R.txt is empty never references its R class: no R.java needed for it
  if [ -s "$d/R.txt" ]; then pkgs+=("$(manifest_package "$d/AndroidManifest.xml")"); fi
done
IFS=: read -r -a extra_pkgs <<< "$EXTRA"
app_pkg=$(manifest_package "$BASE/src/main/AndroidManifest.xml")
extra_list=$(printf '%s\n' "${pkgs[@]}" "${extra_pkgs[@]}" | grep -v -x -e '' -e "$app_pkg" | sort -u | paste -sd: -)

asset_args=()
if [ -d "$BASE/src/main/assets" ]; then asset_args=(-A "$BASE/src/main/assets"); fi

rm -rf "$OUT/generated-sources/r"
mkdir -p "$OUT/generated-sources/r"
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK_RES" \
  "${res_args[@]}" "${asset_args[@]}" \
  --extra-packages "$extra_list" \
  -J "$OUT/generated-sources/r" \
  -F "$OUT/app-res.apk"

# AARs ship classes.jar (no R classes); their contents go straight onto the class path.
unpack_classes() { # <aar root> <dest>
  mkdir -p "$2"
  for d in "$1"/*/; do
    for j in "$d"classes.jar "$d"libs/*.jar; do
      [ -f "$j" ] && (cd "$2" && jar xf "$j")
    done
  done
  rm -f "$2/module-info.class"
}
unpack_classes "$OUT/aar" "$OUT/classes"
[ -d "$OUT/aar-test" ] && unpack_classes "$OUT/aar-test" "$OUT/test-classes"
echo "aapt: $((${#res_args[@]} / 2)) res dirs, R packages: $app_pkg:$extra_list"
