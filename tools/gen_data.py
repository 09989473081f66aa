#!/usr/bin/env python3
"""Writes the placeholder data files in src/main/resources: python3 tools/gen_data.py

Layouts: /work/shared/gaps/data-files.md. Numbers are big-endian except in lang.data and the .m3g
files (little-endian). The id tables the files index into are the interfaces TrackData, CarData,
EventData, ResourceIds, ControlCodes and GearTable in src/main/java/src; indices here must match.
"""
import math
import os
import struct
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
RES = os.path.join(ROOT, 'src', 'main', 'resources')


def fx(v):
    """16.16 fixed point."""
    return int(round(v * 65536))


def be(fmt, *values):
    return struct.pack('>' + fmt, *values)


def le(fmt, *values):
    return struct.pack('<' + fmt, *values)


def write(path, data):
    with open(os.path.join(RES, path.lstrip('/')), 'wb') as f:
        f.write(data)


# ---- PNG: one colour, RGBA ----
def png(w, h, rgba):
    def chunk(kind, data):
        return be('I', len(data)) + kind + data + be('I', zlib.crc32(kind + data) & 0xFFFFFFFF)
    rows = b''.join(b'\0' + bytes(rgba) * w for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', be('IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


# ---- M3G (JSR-184 file format): identifier, a header section, an object section ----
M3G_ID = bytes([0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34, 0xBB, 0x0D, 0x0A, 0x1A, 0x0A])
OBJECT3D = le('III', 0, 0, 0)  # userID 0, no animation tracks, no user parameters


def m3g_object(kind, data):
    return bytes([kind]) + le('I', len(data)) + data


def m3g_section(objects):
    body = b''.join(objects)
    head = bytes([0]) + le('II', len(body) + 13, len(body))  # uncompressed
    return head + body + le('I', zlib.adler32(head + body) & 0xFFFFFFFF)


def m3g_group():
    transformable = bytes([0, 0])  # no component transform, no general transform
    node = bytes([1, 1, 255]) + le('I', 0xFFFFFFFF) + bytes([0])  # rendering, picking, alpha, scope, no alignment
    return m3g_object(9, OBJECT3D + transformable + node + le('I', 0))  # Group with no children


def m3g_image(rgb):
    # Image2D: RGB (99), immutable, 1x1, empty palette, 3 pixel bytes
    return m3g_object(10, OBJECT3D + bytes([99, 0]) + le('II', 1, 1) + le('I', 0) + le('I', 3) + bytes(rgb))


def m3g_file(objects):
    content = m3g_section(objects)

    def header(total):
        return m3g_section([m3g_object(0, bytes([1, 0, 0]) + le('II', total, total) + b'gen_data.py\0')])
    total = len(M3G_ID) + len(header(0)) + len(content)
    return M3G_ID + header(total) + content


# ---- sprites: image.dat, animdata.dat, color.dat ----
def sprite_files():
    image = b''.join(bytes([i % 19]) + be('hhhh', 0, 0, 16, 16) for i in range(90))  # regions fit 16x16 PNGs
    types, coords = [], []

    def elements(*items):  # items: (type, coords); returns (count, type start, coord start)
        start = (len(types), len(coords))
        for kind, values in items:
            types.append(kind)
            coords.extend(values)
        return (len(items),) + start

    def box(x, y, w, h):  # type 2: measured, not drawn
        return (2, (x, y, w, h))

    def anchor(x, y):  # type 7
        return (7, (x, y))

    default = elements(box(-8, -8, 16, 16))
    row = elements(box(-80, 0, 160, 16), anchor(-76, 3), anchor(76, 3))
    special = {  # sprite id: elements, sized and anchored for the layouts that measure them
        12: elements(box(-50, -4, 100, 8)),  # drift gauge
        21: elements(box(-8, -8, 16, 16), anchor(-20, 8)),  # career race icon, note anchor
        58: elements(box(-80, 0, 160, 40), anchor(0, 6), anchor(0, 18)),  # stats header
        63: elements(box(-100, 0, 200, 50), anchor(0, 6), anchor(0, 22)),  # class complete panel
        73: elements(box(-100, -60, 200, 60), anchor(0, -50)),  # final message panel
        77: elements(box(-100, 0, 200, 24), anchor(0, 6)),  # next class panel
        78: elements(box(-110, 0, 220, 120), anchor(0, 4), anchor(-100, 24), anchor(-100, 62), anchor(100, 88)),
        90: row, 112: row,  # stat rows: label and value anchors
        95: elements(box(-100, 0, 200, 40), anchor(0, 4), anchor(0, 20)),  # final class title panel
        102: elements(box(-80, 0, 160, 8)),  # settings box width
        108: elements(box(-80, 0, 160, 50), anchor(0, 6), anchor(0, 20)),  # pre-race card
    }
    records = [default] * 145
    for sprite, elems in special.items():
        records[sprite] = elems
    # 123 sprites: sprite s uses record s, except 39 (one frame per gear) and 10 (countdown)
    offsets = []
    for s in range(123):
        offsets += {39: [123, 6], 10: [129, 4]}.get(s, [s, 1])
    elems = []
    for count, tstart, cstart in records:
        elems += [count, 100, tstart, cstart]  # 100 ms per frame
    types += [0] * (704 - len(types))
    coords += [0] * (1512 - len(coords))
    anim = (be('246h', *offsets) + be('580h', *elems) + be('704b', *types) + be('1512h', *coords))
    palette = [(40 + 5 * i, 40 + 5 * i, 50 + 5 * i) for i in range(35)]  # grey ramp for the unused entries
    palette[0] = (0, 0, 0)  # frames
    palette[2] = (20, 30, 80)  # list background
    palette[3] = (200, 90, 0)  # highlight bar
    palette[9] = (255, 255, 255)
    palette[13] = (60, 60, 60)
    palette[14] = (40, 40, 50)  # panel background
    palette[15] = (90, 90, 110)
    palette[20] = (255, 0, 0)
    palette[23] = (0, 160, 0)
    palette[26] = (255, 180, 0)  # progress bar
    palette[28] = (0, 120, 255)
    palette[33] = (255, 255, 0)
    palette[34] = (128, 128, 128)
    color = b''.join(bytes(c) for c in palette)
    assert len(image) == 810 and len(anim) == 5380 and len(color) == 105
    return image, anim, color


# ---- modelanims.bin: 6 channels, 6 bindings ----
def model_anims():
    out = be('h', 6)
    for channel in range(5):
        out += be('h', 1) + be('hhhh', 1, 2, 0, 0)  # one key: start, end, flags, no sub pairs
    keys = [(1 + 10 * k, 10 + 10 * k) for k in range(12)] + [(121, 171)]  # key 12: 2 s intro
    out += be('h', len(keys)) + b''.join(be('hhhh', s, e, 0, 0) for s, e in keys)
    out += be('h', 6) + b''.join(be('hh', k, 0) for k in range(6))  # binding k -> channel k
    return out


# ---- track files ----
def S(n):
    return [('S', 10)] * n  # n straight segments of 10 units


def L(bend, radius=10, angle=90):
    return [('L', angle, radius, bend)]


def R(bend, radius=10, angle=90):
    return [('R', angle, radius, bend)]


def shape_of(piece):
    """Local points (x, y, z, bend), bounds and end (x, z, turn) of a piece starting at the
    origin heading +z; local +x is the driver's left."""
    if piece[0] == 'S':
        length = piece[1]
        points = [(0, 0, 0, 0), (0, 0, length / 2, 0)]
        return points, (-4, -1, 4, length + 1), (0, length, 0)
    kind, angle, radius, bend = piece
    side = 1 if kind == 'L' else -1  # left turns bend < 0, right turns bend > 0
    steps = max(2, angle // 30)
    arc = [(side * radius * (1 - math.cos(math.radians(angle * i / steps))),
            radius * math.sin(math.radians(angle * i / steps))) for i in range(steps + 1)]
    points = [(x, 0, z, -side * bend) for x, z in arc[:-1]]
    xs, zs = [p[0] for p in arc], [p[1] for p in arc]
    bounds = (min(xs) - 4, min(zs) - 1, max(xs) + 4, max(zs) + 4)
    return points, bounds, (arc[-1][0], arc[-1][1], side * angle)


def track_file(pieces, texture, mesh):
    shapes, shape_index, segments, world = [], {}, [], []
    x = z = 0.0
    heading = 0  # degrees; direction (sin, cos); the game's transform uses angle -rot
    for piece in pieces:
        if piece not in shape_index:
            shape_index[piece] = len(shapes)
            shapes.append(shape_of(piece))
        points, bounds, (ex, ez, turn) = shapes[shape_index[piece]]
        a = math.radians(heading)
        segments.append((x, z, -heading, shape_index[piece], piece[0] == 'S'))
        for px, _, pz, _ in points:
            world.append((x + px * math.cos(a) + pz * math.sin(a), z - px * math.sin(a) + pz * math.cos(a)))
        x, z = x + ex * math.cos(a) + ez * math.sin(a), z - ex * math.sin(a) + ez * math.cos(a)
        heading = (heading + turn) % 360
    assert abs(x) < 1e-6 and abs(z) < 1e-6 and heading == 0, 'track does not close'
    n = len(world)
    length = sum(math.dist(world[i], world[(i + 1) % n]) for i in range(n))
    for i in range(n):
        for j in range(i + 3, n - 3 + i if i < 3 else n):
            assert math.dist(world[i], world[j]) > 6, 'track crosses itself'
    end = max(range(len(segments)), key=lambda s: segments[s][1])  # lapSegments = z(end) - z(start) > 0
    out = be('bbb', 0, end, len(shapes))
    for points, bounds, _ in shapes:
        out += be('iiii', *map(fx, bounds)) + be('b', len(points))
        for px, py, pz, bend in points:
            out += be('iiib', fx(px), fx(py), fx(pz), bend)
    out += be('b', 0) + be('h', texture) + be('b', 1) + be('h', mesh)  # one mesh: ResourceIds.meshes[mesh]
    out += be('b', len(segments))
    for sx, sz, rot, shape, straight in segments:
        rot = (rot + 180) % 360 - 180
        out += be('iihbbb', fx(sx), fx(sz), rot, 0, shape, 1 if straight else 0)
        if straight:
            out += be('h', 0)  # local mesh 0 on straights
    assert 3 <= n <= 500 and len(segments) >= 2
    return out, length


def twice(pattern):
    return pattern + pattern  # a half loop turning 180 degrees, repeated, always closes


TRACKS = [  # row of tracks.bin = index into TrackData tables: (pieces, laps)
    (twice(S(3) + L(2) + S(2) + L(2)), 3),
    (twice(S(4) + R(2) + S(2) + R(2)), 3),
    (twice(S(3) + L(3) + S(1) + R(2) + S(1) + L(3) + S(1) + L(3)), 2),
    (twice(S(2) + L(1, angle=45) + R(1, angle=45) + S(1) + R(1, angle=45) + L(1, angle=45) + S(2) + L(2) + S(2) + L(2)), 2),
    (twice(S(3) + L(1, angle=45) + S(1) + L(1, angle=45) + S(3) + L(1, angle=45) + S(1) + L(1, angle=45)), 2),
    (twice(S(4) + R(1, angle=45) + L(1, angle=45) + S(1) + L(1, angle=45) + R(1, angle=45) + S(1) + L(3) + L(3)), 2),
    (twice(S(6) + L(1, radius=20) + S(3) + L(1, radius=20)), 2),
    (twice(S(5) + L(1, radius=20, angle=45) + S(2) + L(1, radius=20, angle=45) + S(3) + L(2)), 2),
    (twice(S(6) + L(2) + S(1) + R(1, radius=15) + S(2) + L(2, radius=15) + S(1) + L(2)), 2),
]
TRACK_PATHS = ['/react_grip_01_export_184.bin', '/react_grip_02_export_184.bin', '/react_grip_03_export_184.bin',
               '/battlemachine_grip_01_export_184.bin', '/battlemachine_grip_02_export_184.bin',
               '/battlemachine_grip_03_export_184.bin', '/superpromotion_grip_01_export_184.bin',
               '/superpromotion_grip_02_export_184.bin', '/superpromotion_grip_03_export_184.bin']


def tables():
    tracks = be('b', 9)
    for i, (_, laps) in enumerate(TRACKS):
        # name index, sky index (VALUE_IDS), laps, track file index (INFO_IDS), practice flag
        tracks += be('bhihb', i, i // 3, laps, i, 0)
    cars = be('b', 8)
    prices = [5000, 7500, 10000, 12500, 20000, 27500, 35000, 45000]  # doubled on load
    for i in range(8):
        top, accel = 10 + 0.5 * i + (0.5 if i == 7 else 0), 3.0 + 0.2 * i
        cars += be('bibbb', i, prices[i], i // 4, i, 3 + i)  # name, price, type, body root, brake-light root
        cars += be('4i', fx(-0.2), fx(-0.4), fx(0.2), fx(0.4))  # bounds minX, minZ, maxX, maxZ
        cars += be('8i', *map(fx, (1.6, -2.5, -1.6, -2.5, 1.6, 2.5, -1.6, 2.5)))  # wheel x/z: rear L, R, front L, R
        cars += be('4i', fx(0.70 + 0.03 * i), fx(3.0 + 0.1 * i), fx(0.8), fx(4.0))  # grip cap, steer rate/max/return
        cars += be('b', 6)
        for g in range(6):
            cars += be('iii', fx(accel * (1 - 0.1 * g)), 0, fx(top * (g + 1) / 6))  # accel, factor (recomputed), top speed
    tuner = be('b', 4)
    for p, base in enumerate([1500, 1250, 1000, 750]):  # engine, turbo, tyres, brakes
        tuner += be('bbbb', 6 * p, 6 * p + 1, p, 4)  # ControlCodes text indices, icon index, levels
        for j in range(4):
            tuner += be('bii', 6 * p + 2 + j, base * (j + 1), fx(1.05 + 0.05 * j))
    events = be('b', 3)
    rewards = [5000, 6000, 7000, 9000, 10000, 11000, 14000, 16000, 18000]
    for e in range(3):
        events += be('bbbb', e, 2 * e, 2 * e + 1, 3)  # name, two sprite indices, races
        for j in range(3):
            t = 3 * e + j
            events += be('bbbh', t, 3 + t, t, rewards[t])  # order (track row), race name, track, reward
    assert (len(tracks), len(cars), len(tuner), len(events)) == (91, 1161, 161, 58)
    return tracks, cars, tuner, events


def lang():
    strings = [''] * 249
    with open(os.path.join(ROOT, 'tools', 'lang_en.txt'), encoding='utf-8') as f:
        for line in f:
            line = line.rstrip('\n')
            if line and not line.startswith('#'):
                key, text = line.split('=', 1)
                strings[int(key)] = text
    out = le('H', len(strings))
    for s in strings:
        data = s.encode('utf-8')
        out += le('H', len(data)) + data
    return out


XJOYS = """name:Racing Game
vendor:placeholder
ad:http://localhost/ads
version:1.0
activation:0
reserved:0
enabled:false
config:0
config:1
config:2
config:3
reserved:0
reserved:0
reserved:0
reserved:0
Racing Game||A 3D racing game for MIDP 2.0 phones.||Win races, earn money, buy and tune cars.
The car speeds up by itself.||LEFT/RIGHT: steer. DOWN: brake.||FIRE in a bend starts a drift; FIRE again banks the points.||UP: boost when the meter allows.||Win every race of a class to open the next one.
storeA:http://localhost/store/a?appid=
storeB:http://localhost/store/b?appid=
"""


def main():
    os.makedirs(RES, exist_ok=True)
    grey = (128, 128, 128, 255)
    ui = ['/icon.png', '/hud_speedo_numbers.png', '/hud_frame.png', '/ui_arrows.png', '/menu_title_banner_magenta.png',
          '/menu_tuner_upgrade_icons.png', '/hubselect.png', '/menus.png', '/hud_elements.png', '/ui_lvl.png',
          '/hud_combo_counter.png', '/padlock.png', '/hud_startinglights.png', '/hud_tacho.png', '/ui_lvl_bars.png',
          '/indicator.png', '/title.png', '/menu_trophy_icon.png', '/ui_upgrades.png', '/menu_track_select_arrow.png',
          '/font.png']
    for path in ui:
        write(path, png(16, 16, grey))
    # fonts: u8 cell width, u8 cell height, s8 spacing, u8 columns; the image is one row of 108 blank cells
    for mxf, image, w, h in [('/fixedblackfont.mxf', '/fixedblackfont.png', 8, 10),
                             ('/fixedwhitefont.mxf', '/fixedwhitefont.png', 8, 10),
                             ('/smallwhitefont.mxf', '/smallwhitefont.png', 6, 8),
                             ('/font_title.mxf', '/font_title.png', 10, 12)]:
        write(mxf, be('BBbB', w, h, 0, 108))
        write(image, png(108 * w, h, (0, 0, 0, 0)))
    for name in ['car_rising', 'lights_high', 'toggle', 'lights_low', 'navi', 'menu_select', 'car_drift', 'back',
                 'car_falling', 'select', 'car_bump', 'car_crash']:
        write('/%s.amr' % name, b'#!AMR\n')
    groups = lambda n: m3g_file([m3g_group() for _ in range(n)])
    write('/tracktexture_country.m3g', m3g_file([m3g_image((60, 140, 60))]))
    write('/tracktexture_canyon.m3g', m3g_file([m3g_image((170, 100, 50))]))
    write('/tracktexture_professional.m3g', m3g_file([m3g_image((110, 110, 110))]))
    write('/skydomes.m3g', groups(3))  # TrackData.VALUE_IDS 0..2
    for path in ['/canyon.m3g', '/country.m3g', '/professional.m3g', '/type01.m3g', '/type02.m3g']:
        write(path, groups(2))  # ResourceIds.meshes roots 0..1
    write('/cars.m3g', groups(8))
    write('/carshadow.m3g', groups(1))
    write('/fx.m3g', groups(16))  # RaceCanvas.getCarModel appends copies of 11 and 15 as 16 and 17
    write('/showdome.m3g', groups(1))
    image, anim, color = sprite_files()
    write('/image.dat', image)
    write('/animdata.dat', anim)
    write('/color.dat', color)
    write('/modelanims.bin', model_anims())
    tracks, cars, tuner, events = tables()
    write('/tracks.bin', tracks)
    write('/cars.bin', cars)
    write('/tunershop.bin', tuner)
    write('/events.bin', events)
    for i, (pieces, laps) in enumerate(TRACKS):
        data, length = track_file(pieces, i // 3, 2 * (i // 3))  # texture and mesh by family
        write(TRACK_PATHS[i], data)
        print('%s: %d bytes, %.1f units, %d laps' % (TRACK_PATHS[i], len(data), length, laps))
    strings = lang()
    write('/lang.data', strings)
    write('/strings_en.bin', strings)
    write('/xjoys.txt', XJOYS.encode('ascii'))


if __name__ == '__main__':
    main()
