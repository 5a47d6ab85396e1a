#!/usr/bin/env python3
"""Writes the game's placeholder resources into src/main/resources (see resourcePaths).

Art is blank: each picture is one flat colour (or fully transparent) of the size the layout
needs. Sounds are one silent MIDI bar. String tables come from tools/strings/<lang>.txt, one
string per line (index = line number from 0, "\\n" for a line break), in the order of the
language menu. Python 3, standard library only. Course files, figures and textures are made
elsewhere.
"""
import os
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')
LANGUAGES = ['en', 'de', 'fr', 'es', 'it']  # string tables 73..77


def png(w, h, rgb=0, alpha=255):
    """An 8-bit RGBA PNG of one colour."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    pixel = struct.pack('>IB', rgb, alpha)[1:]
    rows = b''.join(b'\0' + pixel * w for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


def image_set(w, h, frames):
    """readImageSet: "SPR3", frame count, set width, height, one "FDAT" block, end marker 0.
    A frame is anchor x, anchor y, image length, image bytes."""
    data = b'SPR3' + struct.pack('>HHH', len(frames), w, h) + b'FDAT' + struct.pack('>i', 0)
    for image in frames:
        data += struct.pack('>bbi', 0, 0, len(image)) + image
    return data + struct.pack('>i', 0)


def midi():
    """One silent 4/4 bar at 120 bpm, 96 ticks a beat (detectAudioType: "MThd")."""
    track = b'\x00\xff\x51\x03\x07\xa1\x20' + b'\x83\x00\xff\x2f\x00'
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
            + b'MTrk' + struct.pack('>I', len(track)) + track)


def strings(lang):
    """loadStrings: an unsigned byte count, then each string by writeUTF."""
    with open(os.path.join(HERE, 'strings', lang + '.txt'), encoding='utf-8') as f:
        lines = f.read().split('\n')[:-1]
    data = struct.pack('>B', len(lines))
    for line in lines:
        text = line.replace('\\n', '\n').encode('utf-8')
        data += struct.pack('>H', len(text)) + text
    return data


# HUD font (font 14): glyphs for "0"-"9", "." and ":"; the map covers characters 32..58.
DIGIT_WIDTHS = [5] * 10 + [2, 2]
DIGIT_MAP = bytes([0xff] * 14 + [10, 0xff] + list(range(10)) + [11])

FILES = {
    'img0.png': png(80, 40, 0x2060A0),      # loading screen, main picture
    'img1.png': png(112, 40, 0x2060A0),     # menu header
    'img2.png': png(40, 12, 0x4080C0),      # loading screen, lower left
    'img3.png': png(48, 16, 0x4080C0),      # loading screen, lower right
    'img4.png': png(44, 14, 0x003060),      # HUD left end (laps, place)
    'img5.png': png(28, 24, 0x003060),      # HUD right end (speedometer)
    'img6.png': png(8, 14, 0x003060),       # HUD middle tile
    'sheet7.png': png(50, 10, 0xFFFFFF),    # soft key icons, 5 x 1 cells
    'sheet8.png': png(8, 8, 0xFFFFFF),      # panel corners, 2 x 2 cells
    'sheet9.png': png(64, 8, 0xFFFFFF),     # arrows, 8 x 1 cells
    'sheet10.png': png(120, 10, 0xC0C0C0),  # list icons, 12 x 1 cells
    'font.set': image_set(5, 7, [png(w, 7, 0, 0) for w in DIGIT_WIDTHS]),
    'fx.set': image_set(8, 8, [png(8, 8, 0, 0)] * 9),
    'font.map': DIGIT_MAP,
    'font.wid': bytes(DIGIT_WIDTHS),
    'music.mid': midi(),
}
for i, lang in enumerate(LANGUAGES):
    FILES['lang%d.str' % i] = strings(lang)

os.makedirs(OUT, exist_ok=True)
for name, data in sorted(FILES.items()):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)
