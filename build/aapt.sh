#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin) from the project's root, after copy-dependencies has put the AARs
# in target/aar (the app's) and target/test-aar (the tests'). Maven puts no AAR on a class path, so
# this unpacks each one, puts its classes with the app's (or the tests') classes, and links its res
# with the app's by Debian's aapt, which writes R (ids as constants) and the resource apk that
# Robolectric reads.
set -euo pipefail
shopt -s nullglob
res=(-S src/main/res)
packages=()
mkdir -p target/classes target/test-classes target/generated-sources/r
for aar in target/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  unzip -qo "$dir/classes.jar" -d target/classes
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
for aar in target/test-aar/*.aar; do
  unzip -p "$aar" classes.jar > "${aar%.aar}.jar"
  unzip -qo "${aar%.aar}.jar" -d target/test-classes
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J target/generated-sources/r -F target/resources.ap_
