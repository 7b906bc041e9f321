#!/usr/bin/env bash
# Build step (run by maven-antrun at generate-sources): expands the AndroidX AARs that
# maven-dependency-plugin copied into target/aars onto the class paths, and links the app's
# resources with theirs through Debian's aapt into R.java and the resource table Robolectric loads.
set -euo pipefail
base=$1
target=$2
work=$target/android
framework=/usr/share/android-framework-res/framework-res.apk

expand_jar() { # jar, destination folder: classes overwrite, META-INF/services files are appended
  local jar=$1 dest=$2 tmp
  tmp=$(mktemp -d)
  unzip -q -o "$jar" -d "$tmp"
  if [ -d "$tmp/META-INF/services" ]; then
    mkdir -p "$dest/META-INF/services"
    for f in "$tmp"/META-INF/services/*; do cat "$f" >> "$dest/META-INF/services/$(basename "$f")"; done
    rm -rf "$tmp/META-INF/services"
  fi
  cp -r "$tmp"/. "$dest"/
  rm -rf "$tmp"
}

if [ ! -f "$work/expanded.stamp" ]; then
  rm -rf "$work"
  mkdir -p "$work/aar" "$work/res" "$target/classes" "$target/test-classes"
  for kind in main test; do
    dest=$target/classes
    [ "$kind" = test ] && dest=$target/test-classes
    for aar in "$target"/aars/$kind/*.aar; do
      name=$(basename "$aar" .aar)
      # test scope holds the main AARs too; they are expanded once, into classes
      [ "$kind" = test ] && [ -f "$target/aars/main/$name.aar" ] && continue
      dir=$work/aar/$name
      mkdir -p "$dir"
      unzip -q -o "$aar" -d "$dir"
      [ -f "$dir/classes.jar" ] && expand_jar "$dir/classes.jar" "$dest"
      for lib in "$dir"/libs/*.jar; do [ -f "$lib" ] && expand_jar "$lib" "$dest"; done
      if [ "$kind" = main ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
          cp -r "$dir/res" "$work/res/$name"
          # aapt (v1) reads neither <id name=".."/> nor android:lStar
          find "$work/res/$name" -name '*.xml' -exec sed -i \
            -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
            -e '/<attr name="android:lStar"\s*\/>/d' {} +
        fi
        if [ -s "$dir/R.txt" ] && [ -n "$pkg" ]; then echo "$pkg" >> "$work/packages.txt"; fi
      fi
    done
  done
  touch "$work/expanded.stamp"
fi

args=()
for r in "$work"/res/*; do args+=(-S "$r"); done
mkdir -p "$target/generated-sources/aapt"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${args[@]}" \
  -J "$target/generated-sources/aapt" \
  --extra-packages "$(sort -u "$work/packages.txt" | paste -sd: -)" \
  -F "$work/resources.ap_"
