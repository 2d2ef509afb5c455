#!/bin/bash
# Prepares Android library content for a plain Maven + Robolectric build.
# Inputs (env): BASEDIR, TARGET, APP_PACKAGE, FRAMEWORK_RES, JETIFIER_CP, ANDROID_ALL
# Expects all AARs copied (groupId-prefixed names) to $TARGET/aars by maven-dependency-plugin.
# Produces: $TARGET/classes        <- classes.jar (+ libs/*.jar) of every compile AAR
#           $TARGET/test-classes   <- classes of androidx.test:monitor (Robolectric's AAR dependency)
#           $TARGET/generated-sources/r/**/R.java   (app package + every library package)
#           $TARGET/android/resources.ap_            (binary resources for Robolectric)
#           $TARGET/test-classes/com/android/tools/test_config.properties
set -euo pipefail
AARS=$TARGET/aars
JET=$TARGET/aars-jetified
EXP=$TARGET/aar-exploded
OUT=$TARGET/android
mkdir -p "$JET" "$EXP" "$OUT" "$TARGET/classes" "$TARGET/test-classes/com/android/tools" "$TARGET/generated-sources/r"


# Rewrites AAR resources (compiled for aapt2) into something aapt v1 accepts:
#  - <id name="x"/>                      -> <item type="id" name="x"/>      (aapt2-only shorthand)
#  - <attr name="android:x" format="y"/> -> <attr name="android:x"/>        (aapt1 treats it as a redefinition)
#  - attr="@id/x" in layouts/xml         -> attr="@+id/x"                    (aapt1 rejects forward id references)
aapt1_compat() {
  local res=$1
  find "$res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r perl -pi -e '
    s{<id\s+name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
    s{<attr\b([^>]*?)\s+format="[^"]*"([^>]*?\bname="android:[^"]*"[^>]*)>}{<attr$1$2>}g;
    s{<attr\b([^>]*?\bname="android:[^"]*")([^>]*?)\s+format="[^"]*"([^>]*)>}{<attr$1$2$3>}g;'
  find "$res" -name '*.xml' -not -path '*/values*' -print0 | xargs -0 -r perl -pi -e 's{="\@id/}{="\@+id/}g'
}

# --- 1. jetify AARs that still reference the old support library -------------------------------
jet_args=()
for aar in "$AARS"/*.aar; do
  name=$(basename "$aar")
  case "$name" in androidx.*|com.google.android.material.*) continue ;; esac   # already AndroidX
  if [ -f "$JET/$name" ] && [ "$JET/$name" -nt "$aar" ]; then continue; fi
  tmp=$(mktemp); unzip -p "$aar" classes.jar > "$tmp" 2>/dev/null || true
  refs=0; [ -s "$tmp" ] && refs=$(unzip -p "$tmp" '*.class' 2>/dev/null | grep -ac 'android/support/' || true)
  if [ "$refs" -gt 0 ]; then
    jet_args+=("$aar" "$JET/$name")
  fi
  rm -f "$tmp"
done
if [ ${#jet_args[@]} -gt 0 ]; then
  echo "[prepare-android] jetifying: $(printf '%s ' "${jet_args[@]}" | tr ' ' '\n' | grep -v "$JET" | xargs -n1 basename | tr '\n' ' ')"
  java -cp "$JETIFIER_CP" "$BASEDIR/build-tools/Jetify.java" "${jet_args[@]}"
fi

# --- 1b. the framework's public API for javac, where android-all's hidden members clash with the app's ---
java -cp "$JETIFIER_CP" "$BASEDIR/build-tools/PublicApi.java" "$ANDROID_ALL" "$TARGET/android-public"

# --- 2. explode AARs, put their classes on the class path ---------------------------------------
res_args=()
packages=()
for aar in "$AARS"/*.aar; do
  name=$(basename "$aar" .aar)
  src="$aar"; [ -f "$JET/$name.aar" ] && src="$JET/$name.aar"
  dir="$EXP/$name"
  if [ ! -f "$dir/.done" ] || [ "$src" -nt "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$src" -d "$dir"
    [ -d "$dir/res" ] && aapt1_compat "$dir/res"
    touch "$dir/.done"
  fi
  case "$name" in
    androidx.test.*) dest="$TARGET/test-classes" ;;   # test-only AARs (androidx.test:monitor)
    *)               dest="$TARGET/classes" ;;
  esac
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
  done
  case "$name" in androidx.test.*) continue ;; esac
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
done

# --- 3. aapt: R.java for app + all library packages, and the binary resource apk ---------------
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -vx "$APP_PACKAGE" | paste -sd: -)
assets=(); [ -d "$BASEDIR/src/main/assets" ] && assets=(-A "$BASEDIR/src/main/assets")
rm -rf "$TARGET/generated-sources/r"; mkdir -p "$TARGET/generated-sources/r"
set -x
aapt package -f -m --auto-add-overlay \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK_RES" \
  -S "$BASEDIR/src/main/res" "${res_args[@]}" \
  "${assets[@]}" \
  --extra-packages "$extra" \
  -J "$TARGET/generated-sources/r" \
  -F "$OUT/resources.ap_"
set +x

# --- 4. tell Robolectric where the binary resources are ----------------------------------------
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASEDIR/src/main/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PACKAGE
PROPS
