#!/bin/bash
# Unpacks the AARs' classes into target/classes and compiles all resources with aapt.
set -e
t=target
mkdir -p $t/classes $t/generated-sources/r
res=() pkgs=()
for f in $t/aar/*.aar; do
  a=${f%.aar}; rm -rf $a; mkdir -p $a; unzip -qo $f -d $a
  [ -f $a/classes.jar ] && (cd $t/classes && unzip -qo ../../$a/classes.jar)
  for j in $a/libs/*.jar; do [ -f "$j" ] && (cd $t/classes && unzip -qo ../../$j); done
  [ -d $a/res ] && [ -n "$(ls $a/res)" ] && res+=(-S $a/res)
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $a/AndroidManifest.xml | head -1)
  [ -n "$p" ] && pkgs+=($p)
done
pkgs+=(hu.dravatec.heisenberg hu.dravatec.om.ctsadvertismentview)
extra=$(IFS=:; echo "${pkgs[*]}")
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages "$extra"
# hu.bririlio.mozi24.Manifest is a source file of the project, not generated.
rm -f $t/generated-sources/r/hu/bririlio/mozi24/Manifest.java
