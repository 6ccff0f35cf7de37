#!/usr/bin/env bash
# Android resources + AAR classes for a Maven build (run by exec-maven-plugin in generate-sources).
#   $1  build directory (target)
#   $2  project base directory
#   $3  application package (the package of the app's R class)
#   $4  further packages that get the same R (optional, ':'-separated)
# Inputs (written just before by maven-dependency-plugin:build-classpath):
#   target/aars-main.txt   ':'-separated AAR files of compile+runtime scope
#   target/aars-test.txt   ':'-separated AAR files of test scope only
# Outputs:
#   target/aar/NNN-<artifactId>-<version>/         every main AAR, unpacked (res/ normalized for aapt v1)
#   target/classes/                                classes.jar + libs/*.jar of every main AAR
#   target/test-classes/                           classes.jar + libs/*.jar of every test AAR
#   target/generated-sources/aapt/**/R.java        R for the app package and for every AAR package with resources
#   target/app-resources.apk                       compiled resources (resources.arsc, res/, manifest, assets/)
#   target/test-classes/com/android/tools/test_config.properties   read by Robolectric
set -euo pipefail

USAGE="usage: android-res.sh <build dir> <project basedir> <app package> [extra packages]"
T=${1:?$USAGE}
BASE=${2:?$USAGE}
APP_PACKAGE=${3:?$USAGE}
APP_EXTRA=${4:-}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

MANIFEST="$BASE/src/main/AndroidManifest.xml"
RES="$BASE/src/main/res"
ASSETS="$BASE/src/main/assets"
AAR_DIR="$T/aar"
R_DIR="$T/generated-sources/aapt"
APK="$T/app-resources.apk"
CLASSES="$T/classes"
TEST_CLASSES="$T/test-classes"

command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
command -v unzip >/dev/null || { echo "unzip not found: apt-get install unzip" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES not found: apt-get install android-framework-res" >&2; exit 1; }

# Everything below is regenerated on each build. target/classes and target/test-classes
# are wiped too, so that classes of an AAR version that is no longer used cannot linger
# (javac recompiles everything anyway, since R.java is regenerated).
rm -rf "$AAR_DIR" "$R_DIR" "$CLASSES" "$TEST_CLASSES" "$APK"
mkdir -p "$AAR_DIR" "$R_DIR" "$CLASSES" "$TEST_CLASSES"

# AAR files listed by maven-dependency-plugin:build-classpath (':'-separated, may be absent/empty).
read_aar_list() { local -n out=$1; out=(); if [ -s "$2" ]; then IFS=: read -r -a out < "$2" || true; fi; }

# Unpack one AAR into $2 and extract its classes.jar and libs/*.jar into class directory $3.
unpack_aar() {
  local aar=$1 dir=$2 dest=$3 jar
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$dest"; fi
  done
}

# AAR resources are written for aapt2, which accepts more than aapt (v1), and for a newer
# android.jar than framework-res.apk (API 29). Rewrite the aapt2-only forms found in
# androidx/material AARs:
#   values:    <id name="x"/>                          -> <item type="id" name="x"/>
#   values:    <attr format="float" name="android:x"/> -> <attr name="android:x"/>
#              (re-declared format of a framework attr inside a declare-styleable)
#   values:    <dimen name="x">30%</dimen>             -> <item name="x" type="dimen" format="fraction">30%</item>
#   other XML: "@id/x" used before the "@+id/x" that declares it -> "@+id/x"
normalize_res() {
  local res=$1 f
  # framework-res.apk is API 29: drop the AAR's resource dirs for API 30+ (e.g. values-v31),
  # which reference framework resources that do not exist in it.
  find "$res" -mindepth 1 -maxdepth 1 -type d -regextype posix-extended \
    -regex '.*-v(3[0-9]|[4-9][0-9]|[1-9][0-9][0-9])' -exec rm -rf {} +
  for f in "$res"/values*/*.xml; do
    [ -f "$f" ] || continue
    sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' \
      -e 's#<attr (name="android:[^"]*") format="[^"]*"#<attr \1#g' \
      -e 's#<dimen name="([^"]*)">([-+0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' \
      "$f"
  done
  for f in "$res"/*/*.xml; do
    [ -f "$f" ] || continue
    case "$f" in "$res"/values*) continue ;; esac
    sed -i -e 's#"@id/#"@+id/#g' "$f"
  done
}

res_args=()
lib_asset_args=()
packages=()
read_aar_list main_aars "$T/aars-main.txt"
read_aar_list test_aars "$T/aars-test.txt"
n=0
for aar in "${main_aars[@]}"; do
  n=$((n + 1))
  dir="$AAR_DIR/$(printf '%03d' "$n")-$(basename "$aar" .aar)"  # keeps Maven's dependency order
  unpack_aar "$aar" "$dir" "$CLASSES"
  if [ -d "$dir/res" ]; then
    normalize_res "$dir/res"
    res_args+=(-S "$dir/res")
  fi
  if [ -d "$dir/assets" ]; then lib_asset_args+=(-A "$dir/assets"); fi
  pkg=$(sed -n -E 's/(^|.*[[:space:]])package="([^"]*)".*/\2/p' "$dir/AndroidManifest.xml" | head -n1)
  # an R class for the AAR's package, unless its R.txt is present and empty (no resources to reference)
  if [ -n "$pkg" ] && [ "$pkg" != "$APP_PACKAGE" ] && { [ ! -f "$dir/R.txt" ] || [ -s "$dir/R.txt" ]; }; then
    packages+=("$pkg")
  fi
done

for aar in "${test_aars[@]}"; do
  unpack_aar "$aar" "$AAR_DIR/test/$(basename "$aar" .aar)" "$TEST_CLASSES"
done

asset_args=()
if [ -d "$ASSETS" ]; then asset_args=(-A "$ASSETS"); fi
asset_args+=("${lib_asset_args[@]}")

# -S and -A order is precedence (leftmost wins): the app's first, then the AARs'.
set -x
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" \
  -I "$FRAMEWORK_RES" \
  -S "$RES" "${res_args[@]}" \
  "${asset_args[@]}" \
  -J "$R_DIR" \
  -F "$APK"
{ set +x; } 2>/dev/null

# One full R for the app; every library package (and each of $APP_EXTRA) gets an R whose nested
# classes extend the app's, so library bytecode (getstatic <pkg>/R$attr.x) resolves the same ids
# through the superclass, without a 2 MB copy of R per package.
APP_R="$R_DIR/${APP_PACKAGE//.//}/R.java"
sed -i 's/public static final class /public static class /' "$APP_R"
kinds=$(sed -n -E 's/^ *public static class ([a-z_]+) \{.*/\1/p' "$APP_R")
IFS=: read -r -a app_extra <<< "$APP_EXTRA"
for pkg in $(printf '%s\n' "${packages[@]}" "${app_extra[@]}" | sort -u); do
  [ -n "$pkg" ] && [ "$pkg" != "$APP_PACKAGE" ] || continue
  mkdir -p "$R_DIR/${pkg//.//}"
  { echo "package $pkg;"; echo "public final class R {"
    for k in $kinds; do echo "  public static class $k extends $APP_PACKAGE.R.$k {}"; done
    echo "}"; } > "$R_DIR/${pkg//.//}/R.java"
done

# Robolectric (binary resources mode) finds the app's compiled resources through this file.
mkdir -p "$TEST_CLASSES/com/android/tools"
cat > "$TEST_CLASSES/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$APK
android_merged_assets=$ASSETS
android_custom_package=$APP_PACKAGE
PROPS
echo "android-res.sh: $n AARs, $((${#res_args[@]} / 2)) with res/, R for $APP_PACKAGE and ${#packages[@]} library packages"
