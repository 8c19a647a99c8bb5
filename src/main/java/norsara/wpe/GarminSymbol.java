/*
 * Declares the integer codes for waypoint symbols as package-private constants, grouped in four
 * numeric blocks: 0 to 37, 150 to 179, 8192 to 8256 and 16384 to 16402. The body holds nothing but
 * these fields, so the class otherwise behaves as an inherited Swing JComboBox. Each field is
 * static final with a constant initializer, so the Java compiler copies its value into every class
 * that uses it. After changing a number, those classes must be recompiled too.
 */
package norsara.wpe;

import javax.swing.JComboBox;

/** Holds a list of the units symbols
  */
public class GarminSymbol
  extends JComboBox
{
	/**
	 * The first block starts at zero and runs without gaps up to 37, each code one more than the
	 * one before.
	 */
	static final int sym_anchor	       	=  0;
	static final int sym_bell	       	=  1;
	static final int sym_diamond_grn	=  2;
	static final int sym_diamond_red	=  3;
	static final int sym_dive1	 	=  4;
	static final int sym_dive2	 	=  5;
	static final int sym_dollar      	=  6;
	static final int sym_fish        	=  7;
	static final int sym_fuel	       	=  8;
	static final int sym_horn	       	=  9;
	static final int sym_house	       	= 10;
	static final int sym_knife	       	= 11;
	static final int sym_light	       	= 12;
	static final int sym_mug	       	= 13;
	static final int sym_skull	       	= 14;
	static final int sym_square_grn	        = 15;
	static final int sym_square_red	        = 16;
	static final int sym_wbuoy	       	= 17;
	static final int sym_wpt_dot	       	= 18;
	static final int sym_wreck	       	= 19;
	/**
	 * This null symbol sits inside the first block at 20. A second null symbol appears later at
	 * 168, so the two are distinct codes.
	 */
	static final int sym_null	       	= 20;
	static final int sym_mob		= 21;
	static final int sym_buoy_ambr   	= 22;
	static final int sym_buoy_blck		= 23;
	static final int sym_buoy_blue		= 24;
	static final int sym_buoy_grn		= 25;
	static final int sym_buoy_grn_red	= 26;
	static final int sym_buoy_grn_wht	= 27;
	static final int sym_buoy_orng		= 28;
	static final int sym_buoy_red		= 29;
	static final int sym_buoy_red_grn	= 30;
	static final int sym_buoy_red_wht	= 31;
	static final int sym_buoy_violet	= 32;
	static final int sym_buoy_wht 		= 33;
	static final int sym_buoy_wht_grn	= 34;
	static final int sym_buoy_wht_red	= 35;
	static final int sym_dot		= 36;
	static final int sym_rbcn		= 37;
	/**
	 * The second block jumps to 150, and values 38 to 149 are not assigned by this class. From
	 * here on no code fits in a signed Java byte, which tops out at 127.
	 */
	static final int sym_boat_ramp		=150;
	static final int sym_camp		=151;
	static final int sym_restrooms		=152;
	static final int sym_showers		=153;
	static final int sym_drinking_wtr	=154;
	static final int sym_phone		=155;
	static final int sym_1st_aid		=156;
	static final int sym_info		=157;
	static final int sym_parking		=158;
	static final int sym_park		=159;
	static final int sym_picnic		=160;
	static final int sym_scenic		=161;
	static final int sym_skiing		=162;
	static final int sym_swimming		=163;
	static final int sym_dam		=164;
	static final int sym_controlled		=165;
	static final int sym_danger		=166;
	static final int sym_restricted		=167;
	static final int sym_null_2		=168;
	static final int sym_ball		=169;
	static final int sym_car		=170;
	static final int sym_deer		=171;
	static final int sym_shpng_cart		=172;
	static final int sym_lodging		=173;
	static final int sym_mine		=174;
	static final int sym_trail_head		=175;
	static final int sym_truck_stop		=176;
	static final int sym_user_exit		=177;
	static final int sym_flag		=178;
	/**
	 * 179 closes the second block; the next value assigned is 8192.
	 */
	static final int sym_circle_x		=179;
	/// Interstate highway
	static final int sym_is_hwy		=8192;
	/// US Highway
	static final int sym_us_hwy		=8193;
	/// State Highway
	static final int sym_st_hwy		=8194;
	/**
	 * The third block begins at 8192, which is 0x2000. The three highway codes above take 8192 to
	 * 8194, and this one continues at 8195.
	 */
	static final int sym_mi_mrkr		=8195;
	static final int sym_trcbck		=8196;
	static final int sym_golf		=8197;
	static final int sym_sml_cty		=8198;
	static final int sym_med_cty		=8199;
	static final int sym_lrg_cty		=8200;
	static final int sym_freeway		=8201;
	static final int sym_ntl_hwy		=8202;
	static final int sym_cap_cty		=8203;
	static final int sym_amuse_pk		=8204;
	static final int sym_bowling		=8205;
	static final int sym_car_rental		=8206;
	static final int sym_car_repair		=8207;
	static final int sym_fastfood		=8208;
	static final int sym_fitness		=8209;
	static final int sym_movie		=8210;
	static final int sym_museum		=8211;
	static final int sym_pharmacy		=8212;
	static final int sym_pizza		=8213;
	static final int sym_post_ofc		=8214;
	static final int sym_rv_park		=8215;
	static final int sym_school		=8216;
	static final int sym_stadium		=8217;
	static final int sym_store		=8218;
	static final int sym_zoo		=8219;
	static final int sym_gas_plus		=8220;
	static final int sym_faces		=8221;
	static final int sym_ramp_int		=8222;
	static final int sym_st_int		=8223;
	/**
	 * The third block is not contiguous: after 8223 the next value here is 8226, leaving 8224 and
	 * 8225 unassigned.
	 */
	static final int sym_weigh_sttn		=8226;
	static final int sym_toll_booth		=8227;
	static final int sym_elev_pt		=8228;
	static final int sym_ex_no_srvc		=8229;
	static final int sym_geo_place_mm	=8230;
	static final int sym_geo_place_wtr	=8231;
	static final int sym_geo_place_lnd	=8232;
	static final int sym_bridge		=8233;
	static final int sym_building		=8234;
	static final int sym_cemetery		=8235;
	static final int sym_church		=8236;
	static final int sym_civil		=8237;
	static final int sym_crossing		=8238;
	static final int sym_hist_town		=8239;
	static final int sym_levee		=8240;
	static final int sym_military		=8241;
	static final int sym_oil_field		=8242;
	static final int sym_tunnel		=8243;
	static final int sym_beach		=8244;
	static final int sym_forest		=8245;
	static final int sym_summit		=8246;
	static final int sym_lrg_ramp_int	=8247;
	static final int sym_lrg_ex_no_srvc	=8248;
	static final int sym_badge		=8249;
	static final int sym_cards		=8250;
	static final int sym_snowski		=8251;
	static final int sym_iceskate		=8252;
	static final int sym_wrecker		=8253;
	/**
	 * 8254 is followed by the two geocache codes, 8255 and 8256, which end the third block.
	 */
	static final int sym_border		=8254;
	/** Geocache */
	static final int sym_geocache		=8255;
	/** Found geocache */
	static final int sym_geofound		=8256;
	/**
	 * The fourth block begins at 16384, which is 0x4000, twice the start of the third.
	 */
	static final int sym_airport		=16384;
	/** small intersection */
	static final int sym_int         	=16385;
	static final int sym_ndb         	=16386;
	static final int sym_vor         	=16387;
	/** helicopter landing zone */
	static final int sym_heliport     	=16388;
	static final int sym_private     	=16389;
	static final int sym_soft_fld    	=16390;
	static final int sym_tall_tower  	=16391;
	static final int sym_short_tower 	=16392;
	/** glider landing field */
	static final int sym_glider      	=16393;
	static final int sym_ultralight  	=16394;
	static final int sym_parachute   	=16395;
	static final int sym_vortac      	=16396;
	static final int sym_vordme      	=16397;
	static final int sym_faf         	=16398;
	static final int sym_lom         	=16399;
	static final int sym_map         	=16400;
	static final int sym_tacan       	=16401;
	/**
	 * 16402 is the largest code declared, so every value here fits in a signed 16-bit short, whose
	 * maximum is 32767.
	 */
	static final int sym_seaplane    	=16402;
}
