#!/bin/bash
# Unpacks the aar dependencies into target/aar, puts their classes into target/classes and makes
# R (the app's and each library's) and the resource apk for Robolectric with aapt.
# Arguments: the build directory and the project's root.
set -e
cd "$1"
res= packages=
for a in aar/*.aar; do
  d=${a%.aar}; rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes -x 'META-INF/*' || true
  if [ -d "$d/res" ]; then
    # aapt reads <item type="id"> where newer libraries write <id>
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"( */>|></id>)#<item type="id" name="\1"/>#g' {} +
    res="$res -S $d/res"
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
  fi
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M "$2/src/main/AndroidManifest.xml" -A "$2/src/main/assets" -S "$2/src/main/res" $res \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${packages#:}" \
  -J generated-sources/r -F resources.ap_
