#!/usr/bin/env python3
"""Writes the placeholder data files src/main/resources/font and src/main/resources/snd.

font - read by BitmapFont.readFontData: fonts 0 (larger) and 1, each a palette PNG atlas of
       plain filled rectangles, with metrics for A-Z, a-z, the other printable ASCII
       characters and the ten accent-mark rows, plus a table remapping accented letters.
snd  - read by SoundPlayer.load: slots 0..6 (the only ones its table has), each a short
       MIDI clip (MicroEmulator 2.0.4 plays audio/midi and loops it; 0..6 all loop).
Standard library only. Run from anywhere: python3 tools/fontsnd.py
"""
import os
import struct
import zlib


def u8(v): return struct.pack('>b' if v < 0 else '>B', v)
def u16(v): return struct.pack('>h' if v < 0 else '>H', v)
def utf(s):  # DataInput.readUTF: length-prefixed (modified) UTF-8, fine for BMP text without NUL
    b = s.encode('utf-8')
    return u16(len(b)) + b


# ---------------------------------------------------------------- PNG (colour type 3)

def png(width, height, pixels, colour):
    """pixels[y][x] is 0 (transparent) or 1 (colour); 8-bit palette PNG with PLTE and tRNS."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    raw = b''.join(b'\0' + bytes(row) for row in pixels)  # filter type 0 on every row
    return (b'\x89PNG\r\n\x1a\n'
            + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', bytes([0, 0, 0]) + bytes(colour))
            + chunk(b'tRNS', b'\0')  # palette index 0 fully transparent, index 1 opaque
            + chunk(b'IDAT', zlib.compress(raw, 9))
            + chunk(b'IEND', b''))


# ---------------------------------------------------------------- font

LETTERS = [chr(c) for c in range(65, 91)] + [chr(c) for c in range(97, 123)]  # rows 0..51
EXTRA = ''.join(chr(c) for c in range(33, 127) if not chr(c).isalpha())      # rows 52..93
# The ten accent rows come last. The reader never uses row 0 (styles 1 and 2 both take row 1).
ACCENTS = ['spare', 'acute', 'grave', 'circumflex', 'diaeresis', 'tilde', 'ring', 'caron',
           'macron', 'dot']
ACCENT_SIZE = {'circumflex': 3, 'diaeresis': 3, 'tilde': 3, 'ring': 2, 'caron': 3, 'macron': 3}

# Remap: character -> (base character, style). Style s >= 2 draws accent row s - 1, style 1
# draws row 1 centred, style 2 draws row 1 right-aligned (d' t'), style 0 draws no mark.
REMAP = {}
for style, pairs in [(1, 'áaéeíióoúuýyÁAÉEÍIÓOÚUÝYćcńnśsźzĆCŃNŚSŹZ'),
                     (3, 'àaèeìiòoùuÀAÈEÌIÒOÙU'),
                     (4, 'âaêeîiôoûuÂAÊEÎIÔOÛU'),
                     (5, 'äaëeïiöoüuÿyÄAËEÏIÖOÜU'),
                     (6, 'ãañnõoÃAÑNÕO'),
                     (7, 'åaůuÅAŮU'),
                     (8, 'čcěeňnřršsžzČCĚEŇNŘRŠSŽZ'),
                     (2, 'ďdťt'),
                     (9, 'āaēeīiōoūu'),
                     (10, 'żzŻZ'),
                     (0, 'çcÇC‘\'’\'“"”"–-—-….¡!¿?')]:
    for i in range(0, len(pairs), 2):
        REMAP[pairs[i]] = (pairs[i + 1], style)

# Per font: cap height, x-height, descender, usual width, colour, tracking, space width.
# The line height (tag 4) is cap + desc; capitals sit at y offset 0, the baseline at y = cap.
FONTS = [dict(cap=11, x=8, desc=2, w=7, colour=(255, 255, 255), tracking=1, space=4),
         dict(cap=9, x=6, desc=2, w=5, colour=(240, 240, 232), tracking=1, space=3)]
WIDTH = {**dict.fromkeys('!\'.,:;|`il', 2), **dict.fromkeys('I1()[]{}"jft', 4)}


def glyph_box(ch, f):
    """(width, height, yOffset) of the rectangle drawn for ch; baseline at y = cap."""
    cap, x, desc = f['cap'], f['x'], f['desc']
    w = WIDTH.get(ch, f['w'] if ch.isalnum() or ch in '#%&@$?+=<>/\\*~^_' else 3)
    if ch.islower():
        if ch in 'bdfhklt':
            return w, cap, 0
        return w, x + (desc if ch in 'gjpqy' else 0), cap - x
    if ch in '.,':
        return w, 2 + (ch == ','), cap - 2
    if ch in '-~':
        return w, 2, cap // 2 - 1
    if ch in '=+<>*':
        return w, x - 2, cap - x + 1
    if ch in '\'"`^':
        return w, 3, 0
    if ch == '_':
        return w, 1, cap + 1
    if ch in '()[]{}|':
        return w, cap + desc, 0
    return w, cap, 0


def make_atlas(f):
    """Returns (png bytes, metrics) with metrics 5 bytes (x, y, w, h, yOffset) a row."""
    boxes = [glyph_box(ch, f) for ch in LETTERS + list(EXTRA)]
    boxes += [(ACCENT_SIZE.get(a, 2), 1 if a in ('diaeresis', 'macron') else 2, 0) for a in ACCENTS]
    cols, cw, ch_ = 16, f['w'] + 1, f['cap'] + f['desc'] + 1  # one transparent pixel between cells
    width, height = cols * cw, -(-len(boxes) // cols) * ch_
    pixels = [[0] * width for _ in range(height)]
    metrics = b''
    for i, (w, h, yoff) in enumerate(boxes):
        x0, y0 = (i % cols) * cw, (i // cols) * ch_
        for y in range(y0, y0 + h):
            pixels[y][x0:x0 + w] = [1] * w
        metrics += bytes([x0, y0]) + u8(w) + u8(h) + u8(yoff)
    return png(width, height, pixels, f['colour']), metrics


def make_font():
    out, props = u16(len(FONTS)), []
    for f in FONTS:
        image, metrics = make_atlas(f)
        out += u8(0) + u16(len(image)) + image  # header 0: one image, no flag bits
        props.append(utf(EXTRA) + u16(9)
                     + u8(0) + u8(0)                         # 0: compact (uppercase only): no
                     + u8(1) + u16(len(metrics)) + metrics   # 1: glyph metrics
                     + u8(2) + u8(f['tracking'])             # 2: spacing between characters
                     + u8(3) + u8(-1)                        # 3: mark bottom 1 px over capitals
                     + u8(4) + u8(f['cap'] + f['desc'])      # 4: line height
                     + u8(5) + u8(0)                         # 5: mark x offset
                     + u8(6) + u8(-1)                        # 6: mark bottom 1 px over lowercase
                     + u8(7) + u8(0)                         # 7: alt flag (unused)
                     + u8(8) + u8(f['space']))               # 8: space width
    out += utf(''.join(REMAP)) + utf(''.join(b for b, s in REMAP.values()))
    out += u16(len(REMAP)) + bytes(s for b, s in REMAP.values())
    out += u16(0) + u16(0)  # two shorts the reader skips
    return out + b''.join(props)


# ---------------------------------------------------------------- sound

MIDI = 0  # index into SoundPlayer.mimeTypes: "midi" -> audio/midi
# slot -> (programme, notes); each note is (MIDI key, length in eighths). 4 = arcade, 6 = menu.
TUNES = {0: (0, [(60, 2), (64, 2), (67, 2), (72, 2)]),
         1: (0, [(57, 2), (60, 2), (64, 4)]),
         2: (48, [(55, 4), (59, 4), (62, 8)]),
         3: (0, [(67, 1), (65, 1), (64, 1), (62, 1), (60, 4)]),
         4: (80, [(64, 1), (64, 1), (67, 1), (64, 1), (69, 2), (67, 2)]),
         5: (0, [(52, 4), (55, 4), (59, 8)]),
         6: (0, [(60, 2), (67, 2), (64, 2), (67, 2), (65, 2), (69, 2), (67, 4)])}


def midi_clip(programme, notes):
    """Type 0 standard MIDI file, one track on channel 0, 96 ticks a quarter, 120 bpm."""
    track = b'\x00\xc0' + bytes([programme])
    for key, eighths in notes:  # note on now, note off after the note's length
        ticks = 48 * eighths  # delta time as a variable-length quantity (< 16384 here)
        delta = bytes([0x80 | ticks >> 7, ticks & 0x7f]) if ticks > 127 else bytes([ticks])
        track += bytes([0, 0x90, key, 80]) + delta + bytes([0x80, key, 0])
    track += b'\x00\xff\x2f\x00'  # end of track
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
            + b'MTrk' + struct.pack('>I', len(track)) + track)


def make_snd():
    out = u16(len(TUNES))
    for slot, (programme, notes) in sorted(TUNES.items()):
        clip = midi_clip(programme, notes)
        # type 4: clip length, clip, MIME index; then the slots it fills and a skipped short
        out += u8(4) + u16(len(clip)) + clip + u8(MIDI) + u16(1) + u8(slot) + u16(0)
    return out


if __name__ == '__main__':
    res = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
    os.makedirs(res, exist_ok=True)
    for name, data in (('font', make_font()), ('snd', make_snd())):
        with open(os.path.join(res, name), 'wb') as fh:
            fh.write(data)
        print(name, len(data), 'bytes')
