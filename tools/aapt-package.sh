#!/usr/bin/env bash
# Compiles the app's resources with every AAR's res/ using Debian's aapt (API 29 framework):
# writes R.java for the app and for each library package, and target/aapt/resources.ap_ (the
# binary resources and manifest that Robolectric loads). Usage: aapt-package.sh AARS_DIR TARGET_DIR
set -euo pipefail
aars=$1 target=$2
gen=$target/generated-sources/aapt
rm -rf "$gen" "$target/aapt" && mkdir -p "$gen" "$target/aapt"
res=() packages=()
for dir in "$aars"/*/; do
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
  res+=(-S "$dir/res")
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  # androidx/cardview/R.java is in the sources with fixed ids (pinned by res/values/public.xml).
  [ "$package" = androidx.cardview ] || packages+=("$package")
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" \
  -A src/main/assets \
  -J "$gen" -F "$target/aapt/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
