#!/usr/bin/env bash
# Does the Android build's resource step for Maven (run by maven-antrun-plugin at generate-sources):
# unpacks the AARs that maven-dependency-plugin copied, puts each one's classes.jar into
# target/classes (target/test-classes for test AARs) and compiles src/main/res with the AARs' res
# (not the test AARs') into R.java (constant ids) and target/app.ap_ with Debian's aapt.
set -e
cd target
rm -rf aar-unpacked generated-sources/r
mkdir -p aar-unpacked generated-sources/r classes test-classes
res=() packages=()
unpack() { # aar, folder its classes go to
    local dir=aar-unpacked/$(basename "$1" .aar)
    mkdir -p "$dir" && (cd "$dir" && jar xf "../../$1")
    if [ -f "$dir/classes.jar" ]; then (cd "$2" && jar xf "../$dir/classes.jar" && rm -rf META-INF); fi
    if [ -d "$dir/res" ] && [ "$2" = classes ]; then
        res+=(-S "$dir/res")
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
}
for aar in aar/*.aar; do unpack "$aar" classes; done
for aar in aar-test/*.aar; do unpack "$aar" test-classes; done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J generated-sources/r -F app.ap_
