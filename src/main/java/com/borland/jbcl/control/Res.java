/*
 * Loads one indexed string table for this package's controls through ResourceBundle and exposes
 * its entries as named constants. When the class initialises, it fetches the table and checks the
 * table's CRC32 field. It then fills each public string constant by position from the table's
 * strings array. Callers can read the constants directly, look one up by name through
 * getStringById, fetch by index with getString, or go to the Table's format methods to substitute
 * arguments into a MessageFormat pattern. Every constant depends on the bundle being loaded and
 * checked first, so the textual order of the static members matters.
 */
package com.borland.jbcl.control;

import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Holds only static state. Everything is resolved once, during class initialisation, in textual
 * order: the bundle, then the check block, then each constant.
 */
public class Res {
  private static final long STATIC_CRC32 = 1738537154;
  /**
   * getBundle locates and instantiates the class for this base name under the default locale. The
   * cast requires that class to be a Res.Table or a subclass of it; any other ResourceBundle type
   * fails with ClassCastException. If no bundle is found, getBundle throws
   * MissingResourceException, and Res fails to initialise.
   */
  static final Res.Table bundle = (Res.Table)ResourceBundle.getBundle("com.borland.jbcl.control.ResTable");

  // Reject a resource table that was built for a different set of strings
  static {
    // Starts from the expected value, so if reading the field throws, the check below passes
    // rather than rejecting the table.
    long crc32 = 1738537154L;
    try {
      // Any exception here is swallowed on purpose, leaving the default in place.
      crc32 = bundle.CRC32;
    } catch (Exception e) {
    }
    // Only two values are accepted, zero or the expected value. A table whose CRC32 is, say, 5
    // makes this block throw. Because that happens inside a static initialiser, the first use of
    // Res surfaces it as an ExceptionInInitializerError, and no constant is ever assigned.
    if (crc32 != 0 && crc32 != 1738537154L)
      throw new MissingResourceException("Mismatching resources", "com.borland.jbcl.control.ResTable", null);
  }

  /**
   * Each constant is bound to a fixed position in the table's strings array. The numbering runs
   * contiguously from 0 to 262, so inserting, removing or reordering a line here, or an entry in
   * the table, silently shifts meanings. If the table has fewer entries than an index, that
   * constant gets the fallback text from Table.getString instead of an error.
   */
  public static final String _OK = bundle.getString(0);
  public static final String _Yes = bundle.getString(1);
  public static final String _Yes1 = bundle.getString(2);
  public static final String _No = bundle.getString(3);
  public static final String _No1 = bundle.getString(4);
  public static final String _Cancel = bundle.getString(5);
  public static final String _Cancel1 = bundle.getString(6);
  public static final String _Help = bundle.getString(7);
  public static final String _Apply = bundle.getString(8);
  public static final String _Done = bundle.getString(9);
  public static final String _NextButton = bundle.getString(10);
  public static final String _Previous = bundle.getString(11);
  public static final String _Details = bundle.getString(12);
  public static final String _Bold = bundle.getString(13);
  public static final String _BoldMnemonic = bundle.getString(14);
  public static final String _Italic = bundle.getString(15);
  public static final String _ItalicMnemonic = bundle.getString(16);
  public static final String _FontSample = bundle.getString(17);
  public static final String _Size = bundle.getString(18);
  public static final String _Column = bundle.getString(19);
  public static final String _CantNavigateDC = bundle.getString(20);
  public static final String _RecordId = bundle.getString(21);
  public static final String _EmptyDataSet = bundle.getString(22);
  public static final String _RowsLoaded = bundle.getString(23);
  public static final String _FileNotFound = bundle.getString(24);
  public static final String _First = bundle.getString(25);
  public static final String _Prior = bundle.getString(26);
  public static final String _Next = bundle.getString(27);
  public static final String _Last = bundle.getString(28);
  public static final String _Insert = bundle.getString(29);
  public static final String _Delete = bundle.getString(30);
  public static final String _Post = bundle.getString(31);
  public static final String _Ditto = bundle.getString(32);
  public static final String _Save = bundle.getString(33);
  public static final String _Refresh = bundle.getString(34);
  public static final String _InvalidButtons = bundle.getString(35);
  public static final String _InvalidButtonType = bundle.getString(36);
  public static final String _CustomColorGroupBox = bundle.getString(37);
  public static final String _StandardColors = bundle.getString(38);
  public static final String _Sample = bundle.getString(39);
  public static final String _RedLabel = bundle.getString(40);
  public static final String _GreenLabel = bundle.getString(41);
  public static final String _BlueLabel = bundle.getString(42);
  public static final String _Hue = bundle.getString(43);
  public static final String _Saturation = bundle.getString(44);
  public static final String _Brightness = bundle.getString(45);
  public static final String _CustomColorTag = bundle.getString(46);
  public static final String _GridPopupTitle = bundle.getString(47);
  public static final String _Caption = bundle.getString(48);
  public static final String _Alignment = bundle.getString(49);
  public static final String _AlignLeft = bundle.getString(50);
  public static final String _AlignRight = bundle.getString(51);
  public static final String _AlignCenter = bundle.getString(52);
  public static final String _AlignHStretch = bundle.getString(53);
  public static final String _AlignTop = bundle.getString(54);
  public static final String _AlignMiddle = bundle.getString(55);
  public static final String _AlignBottom = bundle.getString(56);
  public static final String _AlignVStretch = bundle.getString(57);
  public static final String _ToggleSort = bundle.getString(58);
  public static final String _PostChanges = bundle.getString(59);
  public static final String _CancelRow = bundle.getString(60);
  public static final String _InsertRow = bundle.getString(61);
  public static final String _DeleteRow = bundle.getString(62);
  public static final String _InsertColumn = bundle.getString(63);
  public static final String _DeleteColumn = bundle.getString(64);
  public static final String _PickBackground = bundle.getString(65);
  public static final String _PickForeground = bundle.getString(66);
  public static final String _PickFont = bundle.getString(67);
  public static final String _CaptionCaption = bundle.getString(68);
  public static final String _BGColorCaption = bundle.getString(69);
  public static final String _FGColorCaption = bundle.getString(70);
  public static final String _FontCaption = bundle.getString(71);
  public static final String _ReadOnlySet = bundle.getString(72);
  public static final String _UserName = bundle.getString(73);
  public static final String _Password = bundle.getString(74);
  public static final String _NoFrame = bundle.getString(75);
  public static final String _DataEntryIncomplete = bundle.getString(76);
  public static final String _ItemsAndDataSet = bundle.getString(77);
  public static final String _RecursiveModel = bundle.getString(78);
  public static final String _LayoutNotSupported = bundle.getString(79);
  public static final String _PaneLayoutOnly = bundle.getString(80);
  public static final String _FlowGridLayoutsOnly = bundle.getString(81);
  /**
   * The constants from here through index 223 share one prefix and follow property-like names.
   * They are still fetched purely by index, exactly like the ones above.
   */
  public static final String _BI_alignment = bundle.getString(82);
  public static final String _BI_alwaysEdit = bundle.getString(83);
  public static final String _BI_autoEdit = bundle.getString(84);
  public static final String _BI_autoInsert = bundle.getString(85);
  public static final String _BI_background = bundle.getString(86);
  public static final String _BI_columnName = bundle.getString(87);
  public static final String _BI_dataSet = bundle.getString(88);
  public static final String _BI_dataToolTip = bundle.getString(89);
  public static final String _BI_doubleBuffered = bundle.getString(90);
  public static final String _BI_dragSubfocus = bundle.getString(91);
  public static final String _BI_editInPlace = bundle.getString(92);
  public static final String _BI_enabled = bundle.getString(93);
  public static final String _BI_flat = bundle.getString(94);
  public static final String _BI_focusAware = bundle.getString(95);
  public static final String _BI_font = bundle.getString(96);
  public static final String _BI_foreground = bundle.getString(97);
  public static final String _BI_growEditor = bundle.getString(98);
  public static final String _BI_hIndent = bundle.getString(99);
  public static final String _BI_itemMargins = bundle.getString(100);
  public static final String _BI_items = bundle.getString(101);
  public static final String _BI_label = bundle.getString(102);
  public static final String _BI_labels = bundle.getString(103);
  public static final String _BI_layout = bundle.getString(104);
  public static final String _BI_leftMargin = bundle.getString(105);
  public static final String _BI_margins = bundle.getString(106);
  public static final String _BI_multiSelect = bundle.getString(107);
  public static final String _BI_navigateWithDataSet = bundle.getString(108);
  public static final String _BI_opaque = bundle.getString(109);
  public static final String _BI_orientation = bundle.getString(110);
  public static final String _BI_showRollover = bundle.getString(111);
  public static final String _BI_postOnEndEdit = bundle.getString(112);
  public static final String _BI_postOnFocusLost = bundle.getString(113);
  public static final String _BI_preferredSize = bundle.getString(114);
  public static final String _BI_readOnly = bundle.getString(115);
  public static final String _BI_resizable = bundle.getString(116);
  public static final String _BI_selectable = bundle.getString(117);
  public static final String _BI_selected = bundle.getString(118);
  public static final String _BI_showFocus = bundle.getString(119);
  public static final String _BI_showHScroll = bundle.getString(120);
  public static final String _BI_showPopup = bundle.getString(121);
  public static final String _BI_showVScroll = bundle.getString(122);
  public static final String _BI_size = bundle.getString(123);
  public static final String _BI_snapOrigin = bundle.getString(124);
  public static final String _BI_text = bundle.getString(125);
  public static final String _BI_texture = bundle.getString(126);
  public static final String _BI_toolTipText = bundle.getString(127);
  public static final String _BI_transparent = bundle.getString(128);
  public static final String _BI_title = bundle.getString(129);
  public static final String _BI_imageURL = bundle.getString(130);
  public static final String _BI_topMargin = bundle.getString(131);
  public static final String _BI_visible = bundle.getString(132);
  public static final String _BI_hgap = bundle.getString(133);
  public static final String _BI_vgap = bundle.getString(134);
  public static final String _BI_image = bundle.getString(135);
  public static final String _BI_imageName = bundle.getString(136);
  public static final String _BI_BevelPanel_bevelInner = bundle.getString(137);
  public static final String _BI_BevelPanel_bevelOuter = bundle.getString(138);
  public static final String _BI_BevelPanel_soft = bundle.getString(139);
  public static final String _BI_ButtonBar_labels = bundle.getString(140);
  public static final String _BI_ButtonBar_imageBase = bundle.getString(141);
  public static final String _BI_ButtonBar_imageNames = bundle.getString(142);
  public static final String _BI_ButtonBar_buttonType = bundle.getString(143);
  public static final String _BI_ButtonBar_alignment = bundle.getString(144);
  public static final String _BI_ButtonControl_actionCmd = bundle.getString(145);
  public static final String _BI_ButtonControl_image = bundle.getString(146);
  public static final String _BI_ButtonControl_imageName = bundle.getString(147);
  public static final String _BI_ButtonControl_imageFirst = bundle.getString(148);
  public static final String _BI_Choice_autoAdd = bundle.getString(149);
  public static final String _BI_CheckboxControl_cbGroup = bundle.getString(150);
  public static final String _BI_CheckboxControl_checked = bundle.getString(151);
  public static final String _BI_Locator_caseSensitive = bundle.getString(152);
  public static final String _BI_DecFrame_menuBar = bundle.getString(153);
  public static final String _BI_DecFrame_iconImage = bundle.getString(154);
  public static final String _BI_DecFrame_exitOnClose = bundle.getString(155);
  public static final String _BI_DecFrame_disposeOnClose = bundle.getString(156);
  public static final String _BI_Grid_autoAppend = bundle.getString(157);
  public static final String _BI_Grid_columnHeaderHeight = bundle.getString(158);
  public static final String _BI_Grid_columnHeaderVisible = bundle.getString(159);
  public static final String _BI_Grid_columnCaptions = bundle.getString(160);
  public static final String _BI_Grid_defaultColumnWidth = bundle.getString(161);
  public static final String _BI_Grid_gridLineColor = bundle.getString(162);
  public static final String _BI_Grid_gridVisible = bundle.getString(163);
  public static final String _BI_Grid_horizontalLines = bundle.getString(164);
  public static final String _BI_Grid_moveableColumns = bundle.getString(165);
  public static final String _BI_Grid_navigateOnEnter = bundle.getString(166);
  public static final String _BI_Grid_navigateOnTab = bundle.getString(167);
  public static final String _BI_Grid_resizableColumns = bundle.getString(168);
  public static final String _BI_Grid_resizableRows = bundle.getString(169);
  public static final String _BI_Grid_rowHeaderVisible = bundle.getString(170);
  public static final String _BI_Grid_rowHeaderWidth = bundle.getString(171);
  public static final String _BI_Grid_selectColumn = bundle.getString(172);
  public static final String _BI_Grid_selectRow = bundle.getString(173);
  public static final String _BI_Grid_sortOnHeaderClick = bundle.getString(174);
  public static final String _BI_Grid_subfocus = bundle.getString(175);
  public static final String _BI_Grid_verticalLines = bundle.getString(176);
  public static final String _BI_List_autoAppend = bundle.getString(177);
  public static final String _BI_List_itemHeight = bundle.getString(178);
  public static final String _BI_List_itemWidth = bundle.getString(179);
  public static final String _BI_List_uniformHeight = bundle.getString(180);
  public static final String _BI_List_uniformWidth = bundle.getString(181);
  public static final String _BI_List_subfocus = bundle.getString(182);
  public static final String _BI_Shape_drawEdge = bundle.getString(183);
  public static final String _BI_Shape_edgeColor = bundle.getString(184);
  public static final String _BI_Shape_type = bundle.getString(185);
  public static final String _BI_Shape_fill = bundle.getString(186);
  public static final String _BI_SplitPanel_dividerColor = bundle.getString(187);
  public static final String _BI_SplitPanel_gap = bundle.getString(188);
  public static final String _BI_Tabset_clientBordered = bundle.getString(189);
  public static final String _BI_Tabset_selectedIndex = bundle.getString(190);
  public static final String _BI_Tabset_tabsOnTop = bundle.getString(191);
  public static final String _BI_Text_caretPosition = bundle.getString(192);
  public static final String _BI_Text_columns = bundle.getString(193);
  public static final String _BI_Text_echoChar = bundle.getString(194);
  public static final String _BI_Text_editable = bundle.getString(195);
  public static final String _BI_Text_rows = bundle.getString(196);
  public static final String _BI_Text_selectionEnd = bundle.getString(197);
  public static final String _BI_Text_selectionStart = bundle.getString(198);
  public static final String _BI_Tree_boxSize = bundle.getString(199);
  public static final String _BI_Tree_expandByDefault = bundle.getString(200);
  public static final String _BI_Tree_style = bundle.getString(201);
  public static final String _BI_Tree_itemOffset = bundle.getString(202);
  public static final String _BI_Tree_hSnap = bundle.getString(203);
  public static final String _BI_Dialog_frame = bundle.getString(204);
  public static final String _BI_Dialog_buttonSet = bundle.getString(205);
  public static final String _BI_Dialog_labels = bundle.getString(206);
  public static final String _BI_Dialog_result = bundle.getString(207);
  public static final String _BI_Dialog_title = bundle.getString(208);
  public static final String _BI_Message_message = bundle.getString(209);
  public static final String _BI_Filer_directory = bundle.getString(210);
  public static final String _BI_Filer_file = bundle.getString(211);
  public static final String _BI_Filer_filenameFilter = bundle.getString(212);
  public static final String _BI_Filer_mode = bundle.getString(213);
  public static final String _BI_FontChooser_value = bundle.getString(214);
  public static final String _BI_ColorChooser_value = bundle.getString(215);
  public static final String _BI_StringInput_value = bundle.getString(216);
  public static final String _BI_CheckboxPanel_grouped = bundle.getString(217);
  public static final String _BI_CheckboxPanel_selected = bundle.getString(218);
  public static final String _BI_CheckboxPanel_selectedLabels = bundle.getString(219);
  public static final String _BI_allowSearch = bundle.getString(220);
  public static final String _BI_alwaysCenter = bundle.getString(221);
  public static final String _BI_displayOKCancel = bundle.getString(222);
  public static final String _BI_SBPolicy = bundle.getString(223);
  /**
   * The remaining constants, indexes 224 to 262, continue the same index sequence.
   */
  public static final String _White = bundle.getString(224);
  public static final String _LightGray = bundle.getString(225);
  public static final String _Gray = bundle.getString(226);
  public static final String _DarkGray = bundle.getString(227);
  public static final String _Black = bundle.getString(228);
  public static final String _Red = bundle.getString(229);
  public static final String _Pink = bundle.getString(230);
  public static final String _Orange = bundle.getString(231);
  public static final String _Yellow = bundle.getString(232);
  public static final String _Green = bundle.getString(233);
  public static final String _Magenta = bundle.getString(234);
  public static final String _Cyan = bundle.getString(235);
  public static final String _Blue = bundle.getString(236);
  public static final String _Desktop = bundle.getString(237);
  public static final String _ActiveCaption = bundle.getString(238);
  public static final String _ActiveCaptionText = bundle.getString(239);
  public static final String _ActiveCaptionBorder = bundle.getString(240);
  public static final String _InactiveCaption = bundle.getString(241);
  public static final String _InactiveCaptionText = bundle.getString(242);
  public static final String _InactiveCaptionBorder = bundle.getString(243);
  public static final String _Window = bundle.getString(244);
  public static final String _WindowBorder = bundle.getString(245);
  public static final String _WindowText = bundle.getString(246);
  public static final String _Menu = bundle.getString(247);
  public static final String _MenuText = bundle.getString(248);
  public static final String _Text = bundle.getString(249);
  public static final String _TextText = bundle.getString(250);
  public static final String _Highlight = bundle.getString(251);
  public static final String _HighlightText = bundle.getString(252);
  public static final String _InactiveText = bundle.getString(253);
  public static final String _Control = bundle.getString(254);
  public static final String _ControlText = bundle.getString(255);
  public static final String _ControlHighlight = bundle.getString(256);
  public static final String _ControlLtHighlight = bundle.getString(257);
  public static final String _ControlShadow = bundle.getString(258);
  public static final String _ControlDkShadow = bundle.getString(259);
  public static final String _Scrollbar = bundle.getString(260);
  public static final String _Info = bundle.getString(261);
  public static final String _InfoText = bundle.getString(262);

  /**
   * Caches the Class object used by getStringById, so that Class.forName runs only until the first
   * successful lookup. Access is not synchronised, so concurrent first calls may each load the
   * class, but they store the same result.
   */
  static Class resClass;



  /**
   * Finds a constant by reflection, prefixing the id with an underscore. For example, "OK"
   * resolves the field "_OK" and returns the text taken from index 0. Any Exception is caught and
   * turned into null, including a missing field or a field that is not a String. An empty id looks
   * up a field named "_" and so also gives null. A NoClassDefFoundError from loadClass is an
   * Error, so it is not caught and propagates.
   */
  public static String getStringById(String id) {
    try {
      if (resClass == null)
        resClass = loadClass("com.borland.jbcl.control.Res");
      // getDeclaredField searches only fields declared directly in Res. Nested or inherited names
      // are not found.
      Field field = resClass.getDeclaredField("_" + id);
      // The null receiver works because every target field is static. Passing an instance field's
      // name would throw, which the catch turns into null.
      return (String)field.get(null);
    } catch (Exception e) {}

    return null;
  }
  /**
   * Passes straight through to the table's int lookup, so an out-of-range id yields the table's
   * fallback text rather than an exception.
   */
  public static String getString(int id) {
    return bundle.getString(id);
  }
  /**
   * Converts the checked ClassNotFoundException into an unchecked NoClassDefFoundError and keeps
   * its message, so callers need no throws clause.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * A ResourceBundle whose entries are addressed by integer position instead of string key.
   * Nothing in this class assigns strings, so the class that getBundle loads must fill the array.
   * Otherwise every getString call returns fallback text and every format call throws.
   */
  public static class Table extends ResourceBundle {
    /**
     * Used as the prefix of the text returned for an index that cannot be read.
     */
    public String id = "com.borland.jbcl.control.Res.Table";
    public String[] strings;
    /**
     * Starts equal to the value Res checks, so a bundle that never sets this field passes the
     * check. A bundle can opt out of the check by setting it to 0.
     */
    public long CRC32 = 1738537154L;

    /**
     * Static, so it returns a constant string that has no link to the instance id field above.
     */
    public static String getId() {
      return "package com.borland.jbcl.control; res";
    }

    /**
     * Returns the same constant that the instance field defaults to and that Res compares against.
     */
    public static long getCRC32() { return 1738537154L; }

    /**
     * This overload takes an int and does not override ResourceBundle.getString(String). It never
     * throws. A negative or too-large index, or a null array, falls into the catch, and the method
     * returns id followed by the index. With the default id, index 300 gives
     * "com.borland.jbcl.control.Res.Table300". An array slot holding null is returned as null.
     */
    public String getString(int i) {
      try {
        return this.strings[i];
      } catch (Exception e) {
      }
      return this.id + i;
    }

    /**
     * Has no string-keyed entries. ResourceBundle.getObject therefore finds nothing here, tries
     * any parent bundle and then throws MissingResourceException, so text is reached only through
     * the int methods.
     */
    protected Object handleGetObject(String key) {
      return null;
    }

    public Enumeration getKeys() {
      return null;
    }

    /**
     * Uses the stored entry as a MessageFormat pattern and passes params as its arguments. For
     * example, a pattern "{0} of {1}" with params {3, 7} gives "3 of 7". Unlike getString, there
     * is no fallback: a bad index throws ArrayIndexOutOfBoundsException, and a null array throws
     * NullPointerException.
     */
    public final String format(int index, Object[] params) {
      return MessageFormat.format(this.strings[index], params);
    }

    /**
     * Single-argument form: param1 fills {0} in the pattern at index. The same index and array
     * rules as the array form apply.
     */
    public final String format(int index, Object param1) {
      return MessageFormat.format(this.strings[index], param1);
    }

    /**
     * param1 fills {0} and param2 fills {1}. Placeholders with no matching argument are left as
     * literal text by MessageFormat.
     */
    public final String format(int index, Object param1, Object param2) {
      return MessageFormat.format(this.strings[index], param1, param2);
    }

    /**
     * Fills {0} through {2} in order. Like the other format methods, it reads the array directly
     * and so throws on an invalid index instead of returning the fallback text.
     */
    public final String format(int index, Object param1, Object param2, Object param3) {
      return MessageFormat.format(this.strings[index], param1, param2, param3);
    }
  }
}
