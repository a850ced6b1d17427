#!/usr/bin/env bash
# Build step (antrun, generate-sources): unpacks the AARs that Maven copied to target/aar onto the
# class path (target/classes) and packages the resources with Debian's aapt into target/resources.ap_,
# writing the libraries' R classes to target/gen. The committed R.java stays the app's R.
set -eu
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar-x $t/gen && mkdir -p $t/aar-x $t/gen $t/classes
res=() pkgs=()
for a in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d $t/classes -x 'META-INF/MANIFEST.MF'
  done
  if [ -d "$d/res" ]; then
    # aapt1 knows <item type="id"/> only
    grep -rl '<id name=' "$d/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  -J $t/gen -F $t/resources.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm -f $t/gen/privodex/com/xxtx/R.java
