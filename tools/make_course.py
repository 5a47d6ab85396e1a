#!/usr/bin/env python3
"""Writes the one course the game ships, in the forms GameMidlet's readers take.

  track.dat   readHeader: laps, segments, the start gate, checkpoint lines, start cells, route
  bodies.dat  readHeaderInfo + readBodies: tile set, segment heights, track bodies
  map.dat     readMapData: tiles, corner heights, corner shades
  tiles.dat   readFrameData: per tile byte, its texture cell + 1 and its attribute
  blank.mbac, blank.bmp: empty placeholders for the 3D figures and textures

Positions are 16.16 map tiles (x a column, y a row); angles 16.16 degrees. A car at heading h
moves along (-sin h, -cos h). The map is 24 x 24 tiles: a wall round the edge, grass inside,
and a road 3 tiles wide round the rectangle (5.5, 5.5)-(18.5, 18.5), driven anticlockwise on
the map as drawn with y down: west along the bottom, north, east along the top, south.

Run from the repository root: python3 tools/make_course.py
"""
import math
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

W = H = 24
SEGMENTS = (8, 8, 8)           # heights of the three map segments, all enabled
LAPS = 3
LO, HI = 5.5, 18.5             # the road's centre line: a square between these
HALF_ROAD = 1.5

ROAD, GRASS, WALL = 0, 1, 2    # tile bytes
# texture cell + 1 and attribute (low nibble surface: 0 road, 2 grass, 15 wall; high nibble height 0)
TILES = [(1, 0x00), (2, 0x02), (3, 0x0F)]


def fx(v):
    """16.16 fixed point."""
    return int(round(v * 65536))


def deg(a):
    return fx(a % 360)


def centre_distance(x, y):
    """Distance of (x, y) from the centre line square."""
    cx = min(max(x, LO), HI)
    cy = min(max(y, LO), HI)
    if LO < x < HI and LO < y < HI:
        return min(x - LO, HI - x, y - LO, HI - y)
    return math.hypot(x - cx, y - cy)


def tile(col, row):
    if col == 0 or row == 0 or col == W - 1 or row == H - 1:
        return WALL
    return ROAD if centre_distance(col + 0.5, row + 0.5) <= HALF_ROAD else GRASS


# The centre line as the cars drive it, from the start line (12, 18.5) westward; the route of
# the opponents rounds the corners with this radius (at most 5, to stay on the road).
PATH = [(12, HI), (LO, HI), (LO, LO), (HI, LO), (HI, HI), (12, HI)]
ROUND = 3.0


def route_path():
    """PATH with each corner replaced by a quarter circle of radius ROUND, as a list of points."""
    pts = [PATH[0]]
    for (x0, y0), (x1, y1), (x2, y2) in zip(PATH, PATH[1:], PATH[2:] + PATH[1:2]):
        ax, ay = (x0 - x1) / math.hypot(x0 - x1, y0 - y1), (y0 - y1) / math.hypot(x0 - x1, y0 - y1)
        bx, by = (x2 - x1) / math.hypot(x2 - x1, y2 - y1), (y2 - y1) / math.hypot(x2 - x1, y2 - y1)
        if (x1, y1) == PATH[-1]:
            pts.append((x1, y1))
            break
        cx, cy = x1 + (ax + bx) * ROUND, y1 + (ay + by) * ROUND
        for k in range(9):
            t = k / 8.0 * math.pi / 2
            # from the entry point (x1 + a * ROUND) round to the exit point (x1 + b * ROUND)
            pts.append((cx - bx * ROUND * math.cos(t) - ax * ROUND * math.sin(t),
                        cy - by * ROUND * math.cos(t) - ay * ROUND * math.sin(t)))
    return pts


ROUTE = route_path()


def along(d):
    """Point and direction at distance d along the route."""
    for (x1, y1), (x2, y2) in zip(ROUTE, ROUTE[1:]):
        n = math.hypot(x2 - x1, y2 - y1)
        if d <= n:
            t = d / n
            return x1 + (x2 - x1) * t, y1 + (y2 - y1) * t, (x2 - x1) / n, (y2 - y1) / n
        d -= n
    raise ValueError(d)


LENGTH = sum(math.hypot(b[0] - a[0], b[1] - a[1]) for a, b in zip(ROUTE, ROUTE[1:]))


def heading(dx, dy):
    """Heading whose forward vector (-sin h, -cos h) is (dx, dy)."""
    return math.degrees(math.atan2(-dx, -dy))


def line_across(x, y, dx, dy, half=HALF_ROAD + 0.5):
    """A line across the road at (x, y) for travel along (dx, dy)."""
    return (x + dy * half, y - dx * half, x - dy * half, y + dx * half)


def track():
    out = bytearray()
    out += struct.pack('>BBB', 0, LAPS, 0)          # combo (file of bodies and map), laps, unused
    out += bytes([1, 1, 1])                          # segments 0-2 enabled
    # start gate (figure 15, placed by readBodies between the two points): byte, x1, y1, x2, y2
    out += struct.pack('>B', 1)
    out += struct.pack('>Biiii', 0, fx(12), fx(HI - 2.0), fx(12), fx(HI + 2.0))
    # checkpoint lines: id, x1, y1, x2, y2. 0 is the start line; the mid-straights and the
    # corners (diagonals) follow in driving order.
    lines = [(12, HI, -1, 0)]
    corners = [(LO, HI), (LO, LO), (HI, LO), (HI, HI)]
    mids = [(LO, 12, 0, -1), (12, LO, 1, 0), (HI, 12, 0, 1)]
    for i, (cx, cy) in enumerate(corners):
        # diagonal from the inside to the outside of the corner
        ox = -1 if cx == LO else 1
        oy = -1 if cy == LO else 1
        lines.append(('corner', cx, cy, ox, oy))
        if i < 3:
            lines.append(mids[i])
    out += struct.pack('>B', len(lines))
    for i, l in enumerate(lines):
        if l[0] == 'corner':
            _, cx, cy, ox, oy = l
            r = HALF_ROAD + 0.5
            seg = (cx - ox * r, cy - oy * r, cx + ox * r, cy + oy * r)
        else:
            seg = line_across(*l)
        out += struct.pack('>Biiii', i, *[fx(v) for v in seg])
    # start cells: x, y, heading; behind the start line, two abreast
    cells = [(13.2, HI - 0.7), (13.2, HI + 0.7), (14.6, HI - 0.7), (14.6, HI + 0.7)]
    out += struct.pack('>B', len(cells))
    for x, y in cells:
        out += struct.pack('>iii', fx(x), fx(y), deg(heading(-1, 0)))
    # route of the opponents: a point every 2 tiles, each with three lanes
    points = []
    d = 2.0
    while d < LENGTH:
        points.append(along(d))
        d += 2.0
    out += struct.pack('>B', len(points))
    for x, y, dx, dy in points:
        out += struct.pack('>B', 3)
        for lane in (-0.6, 0.0, 0.6):
            out += struct.pack('>ii', fx(x - dy * lane), fx(y + dx * lane))
    return bytes(out)


def bodies():
    out = bytearray()
    out += struct.pack('>BBBB', 0, *SEGMENTS)       # tile set 0 (resource 63), segment heights
    items = [
        # kind, figure, x, y, angle; kinds 254 and 255 are bodies, figure 4 (kind 254) is a cone
        (255, 0, 9, 9, 0), (255, 0, 15, 9, 0), (255, 0, 9, 15, 0), (255, 0, 15, 15, 0),
        (255, 1, 2.5, 2.5, 0), (255, 1, 21.5, 21.5, 0),
        (254, 4, 10, LO - 0.8, 0), (254, 4, 12, LO + 0.8, 0), (254, 4, 14, LO - 0.8, 0),
    ]
    out += struct.pack('>h', len(items))
    for kind, fig, x, y, a in items:
        out += struct.pack('>BBiii', kind, fig, fx(x), fx(y), deg(a))
    return bytes(out)


def map_data():
    out = bytearray()
    out += struct.pack('>BB', W, H)
    out += bytes(tile(c, r) for r in range(H) for c in range(W))
    out += bytes([128] * ((W + 1) * (H + 1)))       # corner heights: 128 is 0
    out += bytes([255] * ((W + 1) * (H + 1)))       # corner shades: full light
    return bytes(out)


def tiles():
    out = bytearray()
    out += struct.pack('>H', len(TILES))
    out += bytes(t[0] for t in TILES)
    out += bytes(t[1] for t in TILES)
    return bytes(out)


def main():
    os.makedirs(OUT, exist_ok=True)
    for name, data in (('track.dat', track()), ('bodies.dat', bodies()), ('map.dat', map_data()),
                       ('tiles.dat', tiles()), ('blank.mbac', b''), ('blank.bmp', b'')):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)


if __name__ == '__main__':
    main()
