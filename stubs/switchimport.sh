#!/bin/sh
# Stand-in for the bundled import tool (libswitchimport.so). It decrypts nothing: it answers the
# command lines that GameSetup runs from the package files' own bytes.
#   --info PKG KEYS...        one "nca <id> 1 <size> 0" line per title id written in PKG
#   --exefs UPDATE OUT KEYS...  OUT/main.elf and "game_version <v>" when UPDATE names 13.0.4 / 13.0.5
#   BASE UPDATE ROMFS KEYS... ROMFS/data.arc from BASE, with progress lines on stderr
need_keys() {
    for k in "$@"; do
        [ -f "$k" ] || { echo "romfs_extract: cannot read the keys file $k" >&2; exit 1; }
    done
    [ $# -gt 0 ] || { echo "romfs_extract: no keys file given" >&2; exit 1; }
}
case "$1" in
--info)
    pkg=$2; shift 2; need_keys "$@"
    size=$(wc -c < "$pkg")
    grep -aoiE '0100[0-9a-f]{12}' "$pkg" | sort -u | while read -r id; do
        echo "nca $id 1 $size 0"
    done ;;
--exefs)
    upd=$2; out=$3; shift 3; need_keys "$@"
    ver=$(grep -aoE '13\.0\.[45]' "$upd" | head -n 1)
    if [ -z "$ver" ]; then
        echo "romfs_extract: a build this tool does not know" >&2; exit 3
    fi
    mkdir -p "$out" && cp "$upd" "$out/main.elf" || exit 2
    echo "game_version $ver" ;;
*)
    base=$1; romfs=$3; shift 3; need_keys "$@"
    total=$(wc -c < "$base")
    echo "progress 0 $total" >&2
    mkdir -p "$romfs" && cp "$base" "$romfs/data.arc" || exit 2
    echo "progress $total $total" >&2 ;;
esac
