/*
 * Holds two fixed tables of 72 entries each: resourceSizes with int sizes, and resourcePaths with
 * absolute resource paths grouped mostly by kind, covering .m3g scenes, .dat and .bin data, .png
 * images, .mxf fonts and .amr sounds.
 */
package src;

public interface ResourceTable {
   /**
    * Interface fields are implicitly public static final, so these arrays are shared by all users,
    * and their elements can still be changed at run time.
    */
   int[] resourceSizes = new int[]{
           1041, 16761, 19274, 38749, 16761, 28881, 10880, 11580, 199433,
           8234, 27774, 21552, 16761, 30158, 810, 5380, 105, 6444, 1161,
           161, 91, 58, 989, 1618, 1337, 3853, 2490, 4448, 25634, 2664,
           1345, 1648, 1422, 2741, 1837, 1106, 1213, 6632, 1243, 2589,
           1321, 13, 13, 777, 777, 916, 510, 560, 438, 510, 5190, 710,
           326, 838, 230, 114, 2534, 614, 5254, 678, 358, 2342, 200,
           855, 866, 955, 741, 878, 864, 1071, 976, 912
   };
   // 资源路径字符串数组
   String[] resourcePaths = new String[]{
           "/icon.png",
           "/tracktexture_country.m3g",
           "/skydomes.m3g",
           "/professional.m3g",
           "/tracktexture_canyon.m3g",
           "/canyon.m3g",
           "/type02.m3g",
           "/type01.m3g",
           "/cars.m3g",
           "/carshadow.m3g",
           "/fx.m3g",
           "/showdome.m3g",
           "/tracktexture_professional.m3g",
           "/country.m3g",
           "/image.dat",
           "/animdata.dat",
           "/color.dat",
           "/strings_en.bin",
           "/cars.bin",
           "/tunershop.bin",
           "/tracks.bin",
           "/events.bin",
           "/hud_speedo_numbers.png",
           "/hud_frame.png",
           "/ui_arrows.png",
           "/menu_title_banner_magenta.png",
           "/menu_tuner_upgrade_icons.png",
           "/hubselect.png",
           "/menus.png",
           "/hud_elements.png",
           "/ui_lvl.png",
           "/hud_combo_counter.png",
           "/padlock.png",
           "/hud_startinglights.png",
           "/hud_tacho.png",
           "/ui_lvl_bars.png",
           "/indicator.png",
           "/title.png",
           "/menu_trophy_icon.png",
           "/ui_upgrades.png",
           "/menu_track_select_arrow.png",
           "/fixedblackfont.mxf",
           "/fixedwhitefont.mxf",
           "/smallwhitefont.mxf",
           "/font_title.mxf",
           "/smallwhitefont.png",
           "/fixedblackfont.png",
           "/font_title.png",
           "/font.png",
           "/fixedwhitefont.png",
           "/car_rising.amr",
           "/lights_high.amr",
           "/toggle.amr",
           "/lights_low.amr",
           "/navi.amr",
           "/menu_select.amr",
           "/car_drift.amr",
           "/back.amr",
           "/car_falling.amr",
           "/select.amr",
           "/car_bump.amr",
           "/car_crash.amr",
           "/modelanims.bin",
           "/react_grip_02_export_184.bin",
           "/battlemachine_grip_03_export_184.bin",
           "/superpromotion_grip_02_export_184.bin",
           "/battlemachine_grip_02_export_184.bin",
           "/superpromotion_grip_01_export_184.bin",
           "/react_grip_01_export_184.bin",
           "/battlemachine_grip_01_export_184.bin",
           "/superpromotion_grip_03_export_184.bin",
           "/react_grip_03_export_184.bin"
   };
}
