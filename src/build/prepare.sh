#!/usr/bin/env bash
# Unpacks the Android libraries that Maven copied into target/aars, puts their classes into target/classes,
# fixes the few library resources that Debian's aapt 1 cannot read, and runs aapt once over the app's res and
# every library's res: R.java for the app and each library package, and the resource package (.ap_).
# Usage: prepare.sh TARGET_DIR FRAMEWORK_RES_APK APP_PACKAGE
set -euo pipefail
target=$1 framework=$2 app_package=$3
base=$(cd "$(dirname "$0")/../.." && pwd)
aars=$target/aars unpacked=$target/unpacked gen=$target/generated-sources/r
mkdir -p "$unpacked" "$gen" "$target/classes" "$target/test-classes" "$target/tmp" "$target/assets"

stamp=$target/unpacked/.done
if [ ! -f "$stamp" ] || [ -n "$(find "$aars" -newer "$stamp" -name '*.aar')" ]; then
  rm -rf "$unpacked"/* && mkdir -p "$unpacked"
  for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$unpacked/$name
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    # classes go where both main and test compilation see them
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*' || [ $? -eq 11 ]; fi
    done
    if [ -d "$dir/res" ]; then
      # aapt 1 does not know <id name=".."/> in values, format= on android: attrs, forward @id references
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]+")[[:space:]]+format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*"[[:space:]]+(name="android:[^"]+")#<attr \1#g' {} +
      find "$dir/res" -name '*.xml' -path '*layout*' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
    fi
  done
  touch "$stamp"
fi

res_args=(-S "$base/src/main/res")
packages=()
for dir in "$unpacked"/*/; do
  if [ -d "$dir/res" ]; then
    res_args+=(-S "$dir/res")
    pkg=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")

assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" "${assets[@]}" \
  -I "$framework" --extra-packages "$extra" --custom-package "$app_package" \
  -J "$gen" -F "$target/resources.ap_"
