#!/usr/bin/env bash
# Run by Maven before compiling: Maven puts no AAR on a class path, so this unpacks the AARs that
# copy-dependencies left in target/aars into target/classes (Robolectric's own into
# target/test-classes), makes their resources acceptable to Debian's aapt v1, runs aapt once over
# the app's and the libraries' res/, checks aapt's ids against the committed R.java and writes the
# test_config.properties through which Robolectric finds the result.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
gen=$t/generated-sources/r
rm -rf $t/aar $gen
mkdir -p $gen $t/aar $t/classes $t/test-classes/com/android/tools
res=()
pkgs=()
for aar in $t/aars/*.aar; do
    name=$(basename "$aar" .aar)
    d=$t/aar/$name
    unzip -qo "$aar" -d "$d"
    case $name in
        monitor-*|espresso-idling-resource-*) dest=$t/test-classes ;;
        *) dest=$t/classes ;;
    esac
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d $dest; fi
    done
    if [ -f "$d/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
    [ -d "$d/res" ] || continue
    find "$d/res" -maxdepth 1 -type d -regextype egrep -regex '.*-v(3[1-9]|[4-9][0-9])' -exec rm -rf {} +
    find "$d/res" -path '*/values*/*.xml' -exec perl -0pi -e '
        s/<id name=/<item type="id" name=/g;
        s/<dimen name="([^"]+)">([^<]*%)<\/dimen>/<item type="dimen" format="fraction" name="$1">$2<\/item>/g;
        s/<attr format="[^"]*" (name="android:[^"]+")/<attr $1/g;
        s/<attr name="android:lStar"\s*\/>/<attr name="android_lStar" format="float"\/>/g' {} +
    find "$d/res" -path '*/layout*/*.xml' -exec perl -pi -e 's/"\@id\//"\@+id\//g' {} +
    # Material's macros are inlined where they are used, then dropped.
    macros=$(find "$d/res" -path '*/values*/*.xml' -exec perl -ne 'print "$1\t$2\n" if /<macro name="([^"]+)">([^<]*)<\/macro>/' {} +)
    if [ -n "$macros" ]; then
        printf '%s\n' "$macros" >$t/macros.tsv
        find "$d/res" -name '*.xml' -exec perl -0pi -e '
            BEGIN { local $/ = "\n"; open my $f, "<", "target/macros.tsv"; while (<$f>) { chomp; my ($k, $v) = split /\t/; $m{$k} = $v } }
            s/<macro name="[^"]+">[^<]*<\/macro>\s*//g;
            1 while s/\@macro\/([A-Za-z0-9_.]+)/$m{$1}/g' {} +
    fi
    res+=(-S "$d/res")
done
aapt package -f --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -m -J $gen \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.ap_
# Every id of the committed R.java must be aapt's; the committed R.java is the one that compiles.
ids() {
    awk '/static final class/ { c = $5 }
         match($0, /int [A-Za-z0-9_]+ ?= ?0x[0-9a-f]+/) { s = substr($0, RSTART + 4, RLENGTH - 4); gsub(/ /, "", s); print c "." s }' "$1" | sort
}
differ=$(comm -23 <(ids src/main/java/info/garteria/ypitapp/R.java) <(ids $gen/info/garteria/ypitapp/R.java))
if [ -n "$differ" ]; then
    echo "aapt's ids differ from R.java:" $differ >&2
    exit 1
fi
rm $gen/info/garteria/ypitapp/R.java
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=info.garteria.ypitapp\n' \
    "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" >$t/test-classes/com/android/tools/test_config.properties
