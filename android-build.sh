#!/usr/bin/env bash
# Does for Maven what Android's build tools would: "main" puts the classes of the AARs that
# target/aar holds on the class path (target/classes) and makes R from src/main/res with Debian's
# aapt; "test" links every resource the tests use into the APK that Robolectric reads.
set -euo pipefail
framework=/usr/share/android-framework-res/framework-res.apk
case "$1" in
main)
    for aar in target/aar/*.aar; do
        dir=${aar%.aar}
        rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -d target/classes; fi
        done
    done
    mkdir -p target/generated-sources/r
    aapt package -f -m --non-constant-id -M src/main/AndroidManifest.xml -I $framework \
        -S src/main/res -J target/generated-sources/r
    ;;
test)
    resources=() packages=()
    for dir in target/aar/*/; do
        if [ -d "$dir/res" ]; then
            find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
            resources+=(-S "$dir/res")
        fi
        if [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
    mkdir -p target/generated-test-sources/r target/android
    aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -I $framework \
        -S src/test/res -S src/main/res "${resources[@]}" -J target/generated-test-sources/r \
        -F target/android/resources-test.ap_ --extra-packages "$(IFS=:; echo "${packages[*]}")"
    ;;
esac
