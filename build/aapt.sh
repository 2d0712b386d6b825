#!/bin/bash
# Unpacks the AAR dependencies (classes onto the class paths, resources for aapt), compiles
# res/ and the manifest with Debian's aapt into target/resources.ap_, writes the library R
# classes (the app's own R.java is hand-written and stays), and tells Robolectric where it all is.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/generated-sources/aapt"
mkdir -p "$T/aar-x"
: > "$T/aar-x/removed-attrs.txt"
mkdir -p "$T/aar-x" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/aapt" "$T/assets"
res_args=(-S src/main/res)
packages=()
for scope in main test; do
    [ "$scope" = main ] && out="$T/classes" || out="$T/test-classes"
    for aar in "$T"/aars/$scope/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        dir="$T/aar-x/$scope/$name"
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out" -x 'META-INF/*'
        if [ "$scope" = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            # Resources for API levels above the framework's 29 name what it lacks.
            find "$dir/res" -maxdepth 1 -type d -regex '.*-v3[0-9]' -exec rm -rf {} +
            # aapt1 knows neither <id> tags nor <macro>s, nor formats on android: attributes,
            # and wants ids that a layout names before it declares them created there.
            python3 - "$dir/res" <<'PY'
import os, re, sys
files = [os.path.join(d, f) for d, _, fs in os.walk(sys.argv[1]) for f in fs if f.endswith('.xml')]
macros = {}
for f in files:
    for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(f, encoding='utf-8').read()):
        macros[name] = value
# Framework attributes that aapt's framework lacks leave the styleables here; fix_r puts them back.
newer = r'android:(lStar|fontVariationSettings|ttcIndex)'
with open(os.path.join(sys.argv[1], '..', '..', '..', 'removed-attrs.txt'), 'a') as removed:
    for f in files:
        for name, body in re.findall(r'<declare-styleable name="([^"]+)">(.*?)</declare-styleable>',
                                     open(f, encoding='utf-8').read(), re.S):
            for attr in re.findall(r'<attr name="' + newer + '"', body):
                removed.write(name + ' ' + attr + '\n')
for f in files:
    s = open(f, encoding='utf-8').read()
    t = re.sub(r'\s*<attr name="' + newer + '"[^>]*/>', '', s)
    t = re.sub(r' ' + newer + r'="[^"]*"', '', t)
    t = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', t)
    t = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], t)
    t = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', t)
    t = re.sub(r'<attr format="[^"]*" name="android:', '<attr name="android:', t)
    t = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>', r'<item format="fraction" name="\1" type="dimen">\2</item>', t)
    if os.sep + 'layout' in f:
        t = t.replace('"@id/', '"@+id/')
    if t != s:
        open(f, 'w', encoding='utf-8').write(t)
PY
            res_args+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml "${res_args[@]}" -I "$FRAMEWORK" \
    --extra-packages "$extra" -J "$T/generated-sources/aapt" -F "$T/resources.ap_"
rm -f "$T/generated-sources/aapt/io/zalbevo/gremotecontrol/R.java"
# The library code reads those framework attributes through its R.styleable arrays: add their ids
# (as API 35 numbers them) back in sorted order and move the offsets to match.
python3 - "$T/generated-sources/aapt" "$T/aar-x/removed-attrs.txt" <<'PY'
import os, re, sys
ids = {'lStar': 0x01010647, 'fontVariationSettings': 0x01010570, 'ttcIndex': 0x0101056f}
removed = {}
for line in open(sys.argv[2]):
    name, attr = line.split()
    removed.setdefault(name, set()).add(attr)
for d, _, fs in os.walk(sys.argv[1]):
    for f in (os.path.join(d, f) for f in fs if f == 'R.java'):
        s = open(f).read()
        for name, attrs in removed.items():
            array = re.search(r'(public static final int\[\] %s = \{)([^}]*)(\};)' % name, s)
            if not array:
                continue
            old = [int(x, 16) for x in re.findall(r'0x[0-9a-fA-F]+', array.group(2))]
            fields = re.findall(r'public static final int %s_(\w+) = (\d+);' % name, s)
            entries = sorted([(old[int(i)], n) for n, i in fields if int(i) < len(old)] +
                             [(ids[a], 'android_' + a) for a in attrs if 'android_' + a not in dict(fields)])
            index = {n: i for i, (_, n) in enumerate(entries)}
            body = ', '.join('0x%08x' % v for v, _ in entries)
            added = ''.join('\n        public static final int %s_%s = %d;' % (name, n, index[n])
                            for n in index if n not in dict(fields))
            s = s[:array.start()] + array.group(1) + '\n            ' + body + '\n        ' + array.group(3) + added + s[array.end():]
            s = re.sub(r'(public static final int %s_(\w+) = )(\d+);' % name,
                       lambda m: m.group(1) + str(index.get(m.group(2), m.group(3))) + ';', s)
        open(f, 'w').write(s)
PY
here=$(pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$here/src/main/AndroidManifest.xml
android_resource_apk=$here/$T/resources.ap_
android_merged_assets=$here/$T/assets
android_custom_package=io.zalbevo.gremotecontrol
PROPS
