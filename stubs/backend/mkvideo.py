#!/usr/bin/env python3
"""Writes the seed feed's small video: an MP4 holding H.264 (baseline, I_PCM macroblocks only),
one colour per frame. usage: mkvideo.py OUT.mp4 [width height frames fps]"""
import struct, sys

out = sys.argv[1]
w, h, n, fps = (int(a) for a in (sys.argv[2:6] if len(sys.argv) > 5 else (64, 64, 8, 4)))

class Bits:
    def __init__(self):
        self.bits = []
    def u(self, n, v):
        self.bits += [(v >> (n - 1 - i)) & 1 for i in range(n)]
    def ue(self, v):
        v += 1
        self.u(2 * v.bit_length() - 1, v)
    def align(self):
        while len(self.bits) % 8:
            self.bits.append(0)
    def trailing(self):
        self.bits.append(1)
        self.align()
    def bytes(self):
        return bytes(int(''.join(map(str, self.bits[i:i + 8])), 2) for i in range(0, len(self.bits), 8))

def nal(header, rbsp):
    out, zeros = bytearray([header]), 0
    for b in rbsp:
        if zeros >= 2 and b <= 3:
            out.append(3)
            zeros = 0
        out.append(b)
        zeros = zeros + 1 if b == 0 else 0
    return bytes(out)

s = Bits()
s.u(8, 66); s.u(8, 0xC0); s.u(8, 20)
s.ue(0); s.ue(0); s.ue(2); s.ue(1); s.u(1, 0)
s.ue(w // 16 - 1); s.ue(h // 16 - 1)
s.u(1, 1); s.u(1, 1); s.u(1, 0); s.u(1, 0); s.trailing()
sps = nal(0x67, s.bytes())
p = Bits()
p.ue(0); p.ue(0); p.u(1, 0); p.u(1, 0); p.ue(0); p.ue(0); p.ue(0); p.u(1, 0); p.u(2, 0)
p.ue(0); p.ue(0); p.ue(0)  # se(0) three times
p.u(1, 1); p.u(1, 0); p.u(1, 0); p.trailing()
pps = nal(0x68, p.bytes())

colours = [(81, 90, 240), (145, 54, 34), (41, 240, 110), (210, 16, 146)]
frames = []
for i in range(n):
    y, cb, cr = colours[i % len(colours)]
    f = Bits()
    f.ue(0); f.ue(7); f.ue(0); f.u(4, 0); f.ue(i % 2)
    f.u(1, 0); f.u(1, 0)   # dec_ref_pic_marking of an IDR
    f.ue(0)                # slice_qp_delta se(0)
    f.ue(1)                # deblocking off
    for mb in range((w // 16) * (h // 16)):
        f.ue(25)           # I_PCM
        f.align()
        for v in [y] * 256 + [cb] * 64 + [cr] * 64:
            f.u(8, v)
    f.trailing()
    frames.append(nal(0x65, f.bytes()))

def box(kind, *parts):
    body = b''.join(parts)
    return struct.pack('>I', 8 + len(body)) + kind + body

def full(kind, version, flags, *parts):
    return box(kind, struct.pack('>I', (version << 24) | flags), *parts)

matrix = struct.pack('>9I', 0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000)
scale, delta = 1000, 1000 // fps
duration = delta * n
samples = [struct.pack('>I', len(f)) + f for f in frames]
avcc = box(b'avcC', bytes([1, 66, 0xC0, 20, 0xFF, 0xE1]), struct.pack('>H', len(sps)), sps,
           bytes([1]), struct.pack('>H', len(pps)), pps)
avc1 = box(b'avc1', bytes(6), struct.pack('>HHH', 1, 0, 0), bytes(12), struct.pack('>HHII', w, h, 0x480000, 0x480000),
           bytes(4), struct.pack('>H', 1), bytes(32), struct.pack('>Hh', 0x18, -1), avcc)

def moov(offset):
    stbl = box(b'stbl', full(b'stsd', 0, 0, struct.pack('>I', 1), avc1),
               full(b'stts', 0, 0, struct.pack('>III', 1, n, delta)),
               full(b'stsc', 0, 0, struct.pack('>IIII', 1, 1, n, 1)),
               full(b'stsz', 0, 0, struct.pack('>II', 0, n), *(struct.pack('>I', len(x)) for x in samples)),
               full(b'stco', 0, 0, struct.pack('>II', 1, offset)))
    minf = box(b'minf', full(b'vmhd', 0, 1, bytes(8)),
               box(b'dinf', full(b'dref', 0, 0, struct.pack('>I', 1), full(b'url ', 0, 1))), stbl)
    mdia = box(b'mdia', full(b'mdhd', 0, 0, struct.pack('>IIIIHH', 0, 0, scale, duration, 0x55C4, 0)),
               full(b'hdlr', 0, 0, bytes(4), b'vide', bytes(12), b'VideoHandler\0'), minf)
    tkhd = full(b'tkhd', 0, 3, struct.pack('>IIIII', 0, 0, 1, 0, duration), bytes(8),
                struct.pack('>hhhH', 0, 0, 0, 0), matrix, struct.pack('>II', w << 16, h << 16))
    mvhd = full(b'mvhd', 0, 0, struct.pack('>IIIIIH', 0, 0, scale, duration, 0x10000, 0x100), bytes(10), matrix,
                bytes(24), struct.pack('>I', 2))
    return box(b'moov', mvhd, box(b'trak', tkhd, mdia))

ftyp = box(b'ftyp', b'isom', struct.pack('>I', 512), b'isomiso2avc1mp41')
head = len(ftyp) + len(moov(0)) + 8
open(out, 'wb').write(ftyp + moov(head) + box(b'mdat', *samples))
