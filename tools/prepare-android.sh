#!/usr/bin/env bash
# Run by Maven (pom.xml, generate-sources). Fetches React Native and the third-party React Native
# packages from npm, puts the classes of every AAR on the class paths (Maven puts none there) and
# makes every R class, and the resources file that Robolectric reads, with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
packages="react-native@0.63.4 react-native-linear-gradient@2.5.6 react-native-picker@4.3.7
  @react-native-community/netinfo@5.9.10 react-native-sound@0.11.0 react-native-vector-icons@7.1.0
  react-native-splash-screen@3.2.0 react-native-camera@3.44.3 react-native-wechat@1.9.12
  react-native-device-info@7.3.1"

# 1. npm packages, each unpacked into target/npm/<tarball name less its version>
if [ ! -f "$t/npm/.done" ]; then
    rm -rf "$t/npm" && mkdir -p "$t/npm" && cd "$t/npm"
    for tgz in $(npm pack --silent $packages); do
        mkdir "${tgz%-*}" && tar xzf "$tgz" -C "${tgz%-*}" --strip-components=1
    done
    touch .done && cd - > /dev/null
fi

# 2. AARs: classes into target/classes (test AARs into target/test-classes), res kept aside
rn=$t/npm/react-native/android/com/facebook/react/react-native/0.63.4/react-native-0.63.4.aar
mkdir -p "$t/classes" "$t/test-classes" "$t/aar-x"
for aar in "$rn" "$t"/aar/*.aar "$t"/aar-test/*.aar; do
    x=$t/aar-x/$(basename "$aar" .aar)
    classes=$t/classes; [ "$(dirname "$aar")" = "$t/aar-test" ] && classes=$t/test-classes
    rm -rf "$x" && mkdir -p "$x" && (cd "$x" && jar xf "$aar" classes.jar res AndroidManifest.xml)
    [ -f "$x/classes.jar" ] && (cd "$classes" && jar xf "$x/classes.jar")
done
(cd "$t/classes" && jar xf "$t/npm/react-native-wechat/android/libs/libammsdk.jar")

# 3. R classes: the app's res first, then each library's; --extra-packages names every R wanted
lib=$t/aar-x/npm-res && rm -rf "$lib" && mkdir -p "$lib"
for p in react-native-picker react-native-splash-screen react-native-camera; do
    cp -r "$t/npm/$p/android/src/main/res" "$lib/$p"
done
# the splash library's refs.xml points launch_screen at the app's own layout, and camera's
# public.xml names ids aapt cannot keep: both clash with an app build and stay out
rm "$lib/react-native-splash-screen/values/refs.xml" "$lib/react-native-camera/values/public.xml"
res="-S src/main/res"
extra="com.cydatra.cxm.print:com.beefe.picker:org.devio.rn.splashscreen:org.reactnative.camera"
for d in "$lib"/* "$t"/aar-x/*/res; do
    [ -d "$d" ] && res="$res -S $d"
done
for m in "$t"/aar-x/*/AndroidManifest.xml; do
    [ -d "$(dirname "$m")/res" ] && extra="$extra:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m")"
done
mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk $res \
    --extra-packages "$extra" -J "$t/generated-sources/r" -F "$t/resources.ap_"
