/*
 * Gathers the app's resource ids into nested groups, each field a static final copy of one R
 * constant, so callers can write AppResources.IdRes.price instead of reaching into R. The groups
 * sort ids by kind, but the kinds mix: ColorRes, TextColorIds and ThemeIds hold theme attribute
 * ids, ChartColorKeys mixes attributes with colours, LayoutRes holds a menu id, and AnimationIds
 * holds a style id. There are no methods. Each value is only an id that a caller hands to
 * Resources, a Context, a Theme, a View or an inflater to get the real resource. A renamed or
 * deleted resource stops compilation at its line here.
 */
package atws.shared;

/**
 * The app's resource ids by the names the code uses, grouped as the code groups them; each equals the R id of the
 * same name.
 */
public final class AppResources {
    /**
     * Holds the single animation-related entry, but its value comes from R.style, not from an
     * R.anim id.
     */
    public static final class AnimationIds {
        /**
         * Being a style id, it fits platform calls that take a style resource, and it is not the
         * kind of id that AnimationUtils.loadAnimation, which expects an animation resource, can
         * load.
         */
        public static final int SlideFromBottomAnimation = R.style.SlideFromBottomAnimation;
    }
    /**
     * Colour resource ids, read with Context.getColor or Resources.getColor, which look the colour
     * up directly with no theme attribute step. Compare ColorRes and TextColorIds, whose entries
     * are attributes. Field names keep R's spelling and case, upper-case and lower-case alike.
     */
    public static final class ColorIds {
        /**
         * The stored int is a resource id, not an ARGB value. Given straight to a method that
         * takes a colour, such as TextView.setTextColor(int), it paints a colour made of the id's
         * bits rather than the resource's colour, so it has to go through getColor first.
         */
        public static final int BLACK = R.color.BLACK;
        public static final int GRAY = R.color.GRAY;
        public static final int ORANGE_NEW_FEATURE_LIGHT = R.color.ORANGE_NEW_FEATURE_LIGHT;
        public static final int WHITE = R.color.WHITE;
        public static final int accent_color_light = R.color.accent_color_light;
        public static final int link_button_bg_color = R.color.link_button_bg_color;
        public static final int link_button_disabled_bg_color = R.color.link_button_disabled_bg_color;
        public static final int link_button_disabled_fg_color = R.color.link_button_disabled_fg_color;
        public static final int link_button_main_color = R.color.link_button_main_color;
        public static final int order_entry_invalid_row_background = R.color.order_entry_invalid_row_background;
        public static final int rta_login_screen_text_background_black = R.color.rta_login_screen_text_background_black;
        public static final int rta_login_screen_text_background_red = R.color.rta_login_screen_text_background_red;
        /**
         * Shares its name with TextColorIds.secondary_text, but this one is R.color.secondary_text
         * and that one is R.attr.secondary_text: two different ids of two kinds. This one resolves
         * with getColor alone, the other needs the current theme, and swapping them fails to find
         * the resource.
         */
        public static final int secondary_text = R.color.secondary_text;
        public static final int table_header_bg = R.color.table_header_bg;
        public static final int text_tooltip_text_bg = R.color.text_tooltip_text_bg;
        public static final int transparent_black = R.color.transparent_black;
        public static final int semi_transparent_gray = R.color.semi_transparent_gray;
        // the book trader
        public static final int buy_blue_background = R.color.buy_blue_background;
        /**
         * buy_blue_background and common_red_background sit in ColorIds with the rest, so they
         * resolve like any colour id here, without a theme attribute lookup.
         */
        public static final int common_red_background = R.color.common_red_background;
    }
    /** The colours of the chart's quote header: attributes of the theme, or colours. */
    public static final class ChartColorKeys {
        /**
         * negative and positive come from R.attr, so their colour depends on the theme: resolve
         * them with Theme.resolveAttribute or Context.obtainStyledAttributes against the current
         * context. Resources.getColor does not resolve attribute ids, so the two kinds in this
         * group cannot share one lookup path.
         */
        public static final int negative = R.attr.negative;
        /**
         * For example, two themes that set positive to different colours make this same id yield
         * two different colours, while na_color below yields the one colour its resource defines
         * for the current configuration.
         */
        public static final int positive = R.attr.positive;
        /**
         * Takes R.color.chart_na_color, so the field name lacks the chart_ prefix of the resource
         * it holds; look for chart_na_color when tracing it in resources. It is a plain colour id
         * and needs no theme.
         */
        public static final int na_color = R.color.chart_na_color;
        /**
         * frozen_up and frozen_down likewise hold R.color.chart_frozen_up and
         * R.color.chart_frozen_down, plain colour ids under shortened names.
         */
        public static final int frozen_up = R.color.chart_frozen_up;
        public static final int frozen_down = R.color.chart_frozen_down;
    }
    /**
     * Despite the group's name, both entries are R.attr ids, not R.color ids, and resolve through
     * the theme like ChartColorKeys.negative.
     */
    public static final class ColorRes {
        public static final int link_blue = R.attr.link_blue;
        /**
         * Holds the same id as ThemeIds.primary_text, both being R.attr.primary_text, so the two
         * compare equal and either one can be used.
         */
        public static final int primary_text = R.attr.primary_text;
    }
    /**
     * Dimension resource ids. Resources.getDimension returns the size in pixels as a float,
     * getDimensionPixelSize rounds it to an int (at least 1 for a non-zero size), and
     * getDimensionPixelOffset truncates it. Example: a dimension declared as 8dp on a screen of
     * density 2.0 gives 16 from all three. At density 1.5, a 3dp value gives 4.5, which
     * getDimensionPixelSize rounds to 5 and getDimensionPixelOffset cuts to 4.
     */
    public static final class DimenIds {
        public static final int chart_label_gap = R.dimen.chart_label_gap;
        public static final int chart_label_spacing = R.dimen.chart_label_spacing;
        public static final int card_item_elevation = R.dimen.card_item_elevation;
        /**
         * Any value read through these ids is in pixels. Passed to TextView.setTextSize(float), it
         * would be taken as sp and scaled a second time, so a pixel value goes through
         * setTextSize(TypedValue.COMPLEX_UNIT_PX, size).
         */
        public static final int chart_font_size = R.dimen.chart_font_size;
        public static final int chart_trader_bubble_arrow_radius = R.dimen.chart_trader_bubble_arrow_radius;
        public static final int chart_trader_bubble_corner_radius = R.dimen.chart_trader_bubble_corner_radius;
        public static final int chart_trader_bubble_height = R.dimen.chart_trader_bubble_height;
        public static final int chart_trader_bubble_width = R.dimen.chart_trader_bubble_width;
        public static final int chart_trader_focused_line_height = R.dimen.chart_trader_focused_line_height;
        public static final int chart_trader_left_gap = R.dimen.chart_trader_left_gap;
        public static final int chart_trader_marker_text_left_gap = R.dimen.chart_trader_marker_text_left_gap;
        public static final int chart_trader_marker_text_right_gap = R.dimen.chart_trader_marker_text_right_gap;
        public static final int chart_trader_primary_line_height = R.dimen.chart_trader_primary_line_height;
        public static final int chart_trader_secondary_line_height = R.dimen.chart_trader_secondary_line_height;
        public static final int component_med_gap = R.dimen.component_med_gap;
        public static final int link_button_border_width = R.dimen.link_button_border_width;
        public static final int link_button_radius = R.dimen.link_button_radius;
        public static final int order_entry_row_extra_gap_simplified_view = R.dimen.order_entry_row_extra_gap_simplified_view;
        public static final int order_entry_row_side_gap = R.dimen.order_entry_row_side_gap;
        public static final int standart_scroll_inset = R.dimen.standart_scroll_inset;
        public static final int table_header_cell_bottom_padding = R.dimen.table_header_cell_bottom_padding;
        public static final int table_header_cell_top_padding = R.dimen.table_header_cell_top_padding;
        public static final int table_header_column_gap = R.dimen.table_header_column_gap;
        public static final int tooltip_arrow_height = R.dimen.tooltip_arrow_height;
        public static final int web_app_column_header_min_size = R.dimen.web_app_column_header_min_size;
        public static final int order_preview_header_size = R.dimen.order_preview_header_size;
        public static final int order_entry_label_value_text_size = R.dimen.order_entry_label_value_text_size;
        public static final int order_entry_drop_down_item_left_gap = R.dimen.order_entry_drop_down_item_left_gap;
        public static final int booktrader_price_list_min_height = R.dimen.booktrader_price_list_min_height;
    }
    /**
     * Drawable resource ids. Drawables loaded from the same id share their constant state, so a
     * caller that tints or changes one calls mutate() on it first; otherwise the change can show
     * on every other drawable loaded from that id.
     */
    public static final class DrawableIds {
        public static final int config = R.drawable.config;
        public static final int auth_token = R.drawable.auth_token;
        public static final int baseline_phone_black = R.drawable.baseline_phone_black;
        public static final int baseline_textsms_black = R.drawable.baseline_textsms_black;
        public static final int button_background_nullifier = R.drawable.button_background_nullifier;
        public static final int featurerequest = R.drawable.featurerequest;
        public static final int highlight_circle = R.drawable.highlight_circle;
        public static final int highlight_rectangle = R.drawable.highlight_rectangle;
        public static final int lock_ssl_01 = R.drawable.lock_ssl_01;
        public static final int trade_chart = R.drawable.trade_chart;
    }
    /**
     * View ids for findViewById on inflated layouts. findViewById returns null when the searched
     * hierarchy holds no view with the id, so each lookup must run on a view or activity whose
     * layout declares it. Several layouts may reuse one id. These can serve as switch case labels
     * only when R's fields are constant expressions, because only then are these fields constant
     * variables too.
     */
    public static final class IdRes {
        public static final int full_screen_chart = R.id.full_screen_chart;
        /**
         * change_price, changePrice and change are three separate ids, as are change_percent and
         * changePercent. Each matches only a view declared with exactly that name, so a lookup
         * with the neighbouring spelling returns null.
         */
        public static final int change_price = R.id.change_price;
        public static final int md_availability = R.id.md_availability;
        public static final int window_header_layout = R.id.window_header_layout;
        public static final int md_container = R.id.md_container;
        public static final int price = R.id.price;
        public static final int time = R.id.time;
        public static final int time_zone = R.id.time_zone;
        public static final int refresh_icon = R.id.refresh_icon;
        public static final int details_icon = R.id.details_icon;
        public static final int exchange_label = R.id.exchange_label;
        public static final int CONTENT = R.id.CONTENT;
        public static final int account_selector_container = R.id.account_selector_container;
        public static final int activate_alert = R.id.activate_alert;
        public static final int deactivate_alert = R.id.deactivate_alert;
        public static final int delete_alert = R.id.delete_alert;
        public static final int live_orders_list = R.id.live_orders_list;
        public static final int EXPANDER = R.id.EXPANDER;
        public static final int RowLabel = R.id.RowLabel;
        public static final int additionalData = R.id.additionalData;
        /**
         * additional_md0, additional_md1 and additional_md2 are three separate ids. R gives no
         * guarantee that one equals the previous plus one, so code covering all three has to name
         * each.
         */
        public static final int additional_md0 = R.id.additional_md0;
        public static final int additional_md1 = R.id.additional_md1;
        public static final int additional_md2 = R.id.additional_md2;
        public static final int adds_container = R.id.adds_container;
        public static final int adds_text_view = R.id.adds_text_view;
        public static final int anchor = R.id.anchor;
        public static final int askPrice = R.id.askPrice;
        public static final int askPriceXSize = R.id.askPriceXSize;
        public static final int ask_exch = R.id.ask_exch;
        public static final int auth_change_device = R.id.auth_change_device;
        public static final int auth_read_only_panel = R.id.auth_read_only_panel;
        public static final int auth_read_only_submit = R.id.auth_read_only_submit;
        public static final int bidPrice = R.id.bidPrice;
        public static final int bidSizeXPrice = R.id.bidSizeXPrice;
        public static final int bid_exch = R.id.bid_exch;
        public static final int button_cancel = R.id.button_cancel;
        public static final int button_req_new_security_code = R.id.button_req_new_security_code;
        public static final int button_submit = R.id.button_submit;
        public static final int cell_container = R.id.cell_container;
        public static final int challenge_description = R.id.challenge_description;
        public static final int challenge_txt = R.id.challenge_txt;
        public static final int change = R.id.change;
        public static final int changePercent = R.id.changePercent;
        public static final int changePrice = R.id.changePrice;
        public static final int change_percent = R.id.change_percent;
        public static final int chart_area = R.id.chart_area;
        public static final int chart_toolbar = R.id.chart_toolbar;
        public static final int close_button = R.id.close_button;
        /**
         * close_button and close_button_id are two separate ids, and neither finds the view
         * declared with the other.
         */
        public static final int close_button_id = R.id.close_button_id;
        public static final int confirm_password = R.id.confirm_password;
        public static final int edit_password = R.id.edit_password;
        public static final int edit_username = R.id.edit_username;
        public static final int enable_read_only_login_sub_panel = R.id.enable_read_only_login_sub_panel;
        public static final int end_label = R.id.end_label;
        public static final int end_value = R.id.end_value;
        public static final int exchanges = R.id.exchanges;
        public static final int expansion = R.id.expansion;
        public static final int fingerprint_text = R.id.fingerprint_text;
        public static final int fixed_header_container = R.id.fixed_header_container;
        public static final int header_container = R.id.header_container;
        public static final int highlight = R.id.highlight;
        public static final int ibkr_icon = R.id.ibkr_icon;
        public static final int image = R.id.image;
        public static final int install_button = R.id.install_button;
        public static final int tourWebView = R.id.tourWebView;
        public static final int titleTextView = R.id.titleTextView;
        public static final int tourCloseIcon = R.id.tourCloseIcon;
        public static final int labelTextView = R.id.labelTextView;
        public static final int lastPrice = R.id.lastPrice;
        public static final int lastX = R.id.lastX;
        public static final int last_exch = R.id.last_exch;
        public static final int last_price = R.id.last_price;
        public static final int last_size = R.id.last_size;
        public static final int loginButton = R.id.loginButton;
        public static final int mainData = R.id.mainData;
        public static final int message = R.id.message;
        public static final int no_dsa_message = R.id.no_dsa_message;
        public static final int refresh = R.id.refresh;
        public static final int refresh_row = R.id.refresh_row;
        public static final int refresh_separator = R.id.refresh_separator;
        public static final int refresh_text = R.id.refresh_text;
        public static final int remeber_me_check_box = R.id.remeber_me_check_box;
        public static final int remeber_me_help = R.id.remeber_me_help;
        public static final int ro_info = R.id.ro_info;
        public static final int row_fixed = R.id.row_fixed;
        public static final int row_scrollable = R.id.row_scrollable;
        public static final int row_text = R.id.row_text;
        public static final int row_title = R.id.row_title;
        public static final int scanners_list = R.id.scanners_list;
        public static final int scroll = R.id.scroll;
        public static final int scrollable_header_container = R.id.scrollable_header_container;
        public static final int sdsa = R.id.sdsa;
        public static final int secondFactorTokenIcon = R.id.secondFactorTokenIcon;
        public static final int secondFactorTokenName = R.id.secondFactorTokenName;
        public static final int securityCodeHelp = R.id.securityCodeHelp;
        public static final int select_2nd_auth_list = R.id.select_2nd_auth_list;
        public static final int simulated_trading_txt_id = R.id.simulated_trading_txt_id;
        public static final int ssl_panel_id = R.id.ssl_panel_id;
        public static final int start_label = R.id.start_label;
        public static final int start_value = R.id.start_value;
        public static final int subtitle = R.id.subtitle;
        public static final int symbol = R.id.symbol;
        public static final int tabs = R.id.tabs;
        public static final int text = R.id.text;
        public static final int text_bingo_message_txt = R.id.text_bingo_message_txt;
        public static final int text_index_numbers = R.id.text_index_numbers;
        public static final int text_tooltip_title_icon = R.id.text_tooltip_title_icon;
        public static final int timestamp = R.id.timestamp;
        public static final int title = R.id.title;
        public static final int tryDemoButton = R.id.tryDemoButton;
        public static final int tryDemoTitle = R.id.tryDemoTitle;
        public static final int tws_web_view = R.id.tws_web_view;
        public static final int useSslSwitch = R.id.useSslSwitch;
        public static final int user_name_password_container = R.id.user_name_password_container;
        /**
         * cash_preview_container and container are distinct ids, so a lookup of one never returns
         * the view declared with the other.
         */
        public static final int cash_preview_container = R.id.cash_preview_container;
        public static final int container = R.id.container;
        public static final int margin_container_panel_id = R.id.margin_container_panel_id;
        public static final int amount_value_id = R.id.amount_value_id;
        public static final int commission_label_id = R.id.commission_label_id;
        public static final int commission_value_id = R.id.commission_value_id;
        public static final int total_value_id = R.id.total_value_id;
        /**
         * The preview ids come in a grid: equity, init_margin, maintenance and position each have
         * a _current_id, a _change_id and a _post_trade_id, twelve ids in all, each naming its own
         * view.
         */
        public static final int equity_post_trade_id = R.id.equity_post_trade_id;
        public static final int init_margin_post_trade_id = R.id.init_margin_post_trade_id;
        public static final int maintenance_post_trade_id = R.id.maintenance_post_trade_id;
        public static final int position_post_trade_id = R.id.position_post_trade_id;
        public static final int equity_change_id = R.id.equity_change_id;
        public static final int init_margin_change_id = R.id.init_margin_change_id;
        public static final int maintenance_change_id = R.id.maintenance_change_id;
        public static final int position_change_id = R.id.position_change_id;
        public static final int equity_current_id = R.id.equity_current_id;
        public static final int init_margin_current_id = R.id.init_margin_current_id;
        public static final int maintenance_current_id = R.id.maintenance_current_id;
        public static final int position_current_id = R.id.position_current_id;
        /**
         * allocation_id_panel, allocation_desired_panel and allocation_actual_panel are three ids
         * listed alongside allocation_container, all distinct from one another.
         */
        public static final int allocation_container = R.id.allocation_container;
        public static final int allocation_id_panel = R.id.allocation_id_panel;
        public static final int allocation_desired_panel = R.id.allocation_desired_panel;
        public static final int allocation_actual_panel = R.id.allocation_actual_panel;
        public static final int label = R.id.label;
        public static final int separator = R.id.separator;
        public static final int account_value_id = R.id.account_value_id;
        public static final int buying_power_available_funds_label = R.id.buying_power_available_funds_label;
        public static final int buying_power_available_funds_value = R.id.buying_power_available_funds_value;
        public static final int position_value_id = R.id.position_value_id;
        public static final int position_value_header = R.id.position_value_header;
        public static final int position_value_copy_icon = R.id.position_value_copy_icon;
        public static final int position_value_container = R.id.position_value_container;
        public static final int text1 = R.id.text1;
        /**
         * SpinnerDecisionMakers, SpinnerTif and SpinnerTrailingUnit each come with a
         * TextView…Value id and a Spinner…Label id, giving three parallel sets of three ids.
         */
        public static final int SpinnerDecisionMakers = R.id.SpinnerDecisionMakers;
        public static final int TextViewDecisionMakersValue = R.id.TextViewDecisionMakersValue;
        public static final int SpinnerDecisionMakersLabel = R.id.SpinnerDecisionMakersLabel;
        public static final int SpinnerTif = R.id.SpinnerTif;
        public static final int TextViewTifValue = R.id.TextViewTifValue;
        public static final int SpinnerTifLabel = R.id.SpinnerTifLabel;
        public static final int hidden_focus_requester_trail = R.id.hidden_focus_requester_trail;
        public static final int SpinnerTrailingUnit = R.id.SpinnerTrailingUnit;
        public static final int TextViewTrailingUnitValue = R.id.TextViewTrailingUnitValue;
        public static final int SpinnerTrailingUnitLabel = R.id.SpinnerTrailingUnitLabel;
        public static final int LinearLayoutTrailingHolder = R.id.LinearLayoutTrailingHolder;
        /**
         * Trigger, Trailing, PriceCap and RelPct each have one id for Edit…, TextView…Value,
         * …DropDown, …Editor, …Minus and …Plus, a LinearLayout… holder and a
         * hidden_focus_requester_… view. The names are not uniform: the trigger's DropDown,
         * Editor, Minus and Plus use the TriggerPrice prefix while its Edit and holder ids use
         * Trigger, the trailing focus id ends in _trail, and the price cap holder is
         * LinearLayoutPriceCap without Holder. So one set's ids cannot be derived from another's
         * by swapping a word.
         */
        public static final int EditTrigger = R.id.EditTrigger;
        public static final int TextViewTriggerValue = R.id.TextViewTriggerValue;
        public static final int TriggerPriceDropDown = R.id.TriggerPriceDropDown;
        public static final int TriggerPriceEditor = R.id.TriggerPriceEditor;
        public static final int TriggerPriceMinus = R.id.TriggerPriceMinus;
        public static final int TriggerPricePlus = R.id.TriggerPricePlus;
        public static final int LinearLayoutTriggerHolder = R.id.LinearLayoutTriggerHolder;
        public static final int hidden_focus_requester_trigger_price = R.id.hidden_focus_requester_trigger_price;
        public static final int EditTrailing = R.id.EditTrailing;
        public static final int TextViewTrailingValue = R.id.TextViewTrailingValue;
        public static final int TrailingDropDown = R.id.TrailingDropDown;
        public static final int TrailingEditor = R.id.TrailingEditor;
        public static final int TrailingMinus = R.id.TrailingMinus;
        public static final int TrailingPlus = R.id.TrailingPlus;
        /**
         * The only label-holder id among the four editor sets; Trigger, PriceCap and RelPct have
         * no counterpart to it here.
         */
        public static final int trailing_label_holder = R.id.trailing_label_holder;
        // the book trader's order entry
        public static final int be_scroll_panel = R.id.be_scroll_panel;
        /**
         * Five trade-button ids: two plain ones (limit, stop) and three with the w_ part (target,
         * bracket, stop). button_trade_stop and button_trade_w_stop are distinct ids and match
         * different views.
         */
        public static final int button_trade_limit = R.id.button_trade_limit;
        public static final int button_trade_stop = R.id.button_trade_stop;
        public static final int button_trade_w_target = R.id.button_trade_w_target;
        public static final int button_trade_w_bracket = R.id.button_trade_w_bracket;
        public static final int button_trade_w_stop = R.id.button_trade_w_stop;
        public static final int chart_price_select_header = R.id.chart_price_select_header;
        /**
         * simple_order_buttons_container and complex_order_buttons_container are separate ids, so
         * code reaches each button group through its own lookup.
         */
        public static final int simple_order_buttons_container = R.id.simple_order_buttons_container;
        public static final int complex_order_buttons_container = R.id.complex_order_buttons_container;
        public static final int price_list = R.id.price_list;
        public static final int view_acc_holder = R.id.view_acc_holder;
        public static final int view_top_panel = R.id.view_top_panel;
        public static final int watermark_text = R.id.watermark_text;
        public static final int EditPriceCap = R.id.EditPriceCap;
        public static final int EditRelPct = R.id.EditRelPct;
        public static final int LinearLayoutPriceCap = R.id.LinearLayoutPriceCap;
        public static final int LinearLayoutRelPctHolder = R.id.LinearLayoutRelPctHolder;
        public static final int PriceCapDropDown = R.id.PriceCapDropDown;
        public static final int PriceCapEditor = R.id.PriceCapEditor;
        public static final int PriceCapMinus = R.id.PriceCapMinus;
        public static final int PriceCapPlus = R.id.PriceCapPlus;
        public static final int RelPctDropDown = R.id.RelPctDropDown;
        public static final int RelPctEditor = R.id.RelPctEditor;
        public static final int RelPctMinus = R.id.RelPctMinus;
        public static final int RelPctPlus = R.id.RelPctPlus;
        public static final int TextViewPriceCapValue = R.id.TextViewPriceCapValue;
        public static final int TextViewRelPctValue = R.id.TextViewRelPctValue;
        public static final int header_label = R.id.header_label;
        public static final int hidden_focus_requester = R.id.hidden_focus_requester;
        public static final int hidden_focus_requester_price_cap = R.id.hidden_focus_requester_price_cap;
        public static final int hidden_focus_requester_rel_pct = R.id.hidden_focus_requester_rel_pct;
        public static final int loading_container_id = R.id.loading_container_id;
        public static final int loading_label_elipsis_id = R.id.loading_label_elipsis_id;
        public static final int loading_label_id = R.id.loading_label_id;
        public static final int messages_panel_container_id = R.id.messages_panel_container_id;
        public static final int placeholder = R.id.placeholder;
        /**
         * preview_panel_container, preview_panel_content and preview_panel_full_container are
         * three distinct ids and match three different views when a layout declares all of them.
         */
        public static final int preview_panel_container = R.id.preview_panel_container;
        public static final int preview_panel_content = R.id.preview_panel_content;
        public static final int preview_panel_full_container = R.id.preview_panel_full_container;
    }
    /**
     * Holds a layout id and a menu id together, so the two entries need different inflaters.
     */
    public static final class LayoutRes {
        public static final int alerts_list = R.layout.alerts_list;
        /**
         * An R.menu id. MenuInflater.inflate fills a Menu from it, while LayoutInflater, which
         * builds views from R.layout ids, cannot build views from it.
         */
        public static final int alerts_list_context_menu = R.menu.alerts_list_context_menu;
    }
    /**
     * Layout resource ids for LayoutInflater.inflate. Inflating with the intended parent and
     * attachToRoot false keeps the root's layout_ attributes without adding the view; with a null
     * parent those attributes are dropped.
     */
    public static final class LayoutIds {
        public static final int app_compat_dialog_title = R.layout.app_compat_dialog_title;
        public static final int auth_2d_factor_popup_list_item = R.layout.auth_2d_factor_popup_list_item;
        public static final int auth_2nd_factor_popup_content = R.layout.auth_2nd_factor_popup_content;
        public static final int chart = R.layout.chart;
        public static final int fingerprint_auth = R.layout.fingerprint_auth;
        public static final int image_and_text = R.layout.image_and_text;
        public static final int no_webview = R.layout.no_webview;
        public static final int mobile_tour = R.layout.mobile_tour;
        public static final int second_factor_recycler_view_item = R.layout.second_factor_recycler_view_item;
        public static final int table_header_anchor = R.layout.table_header_anchor;
        public static final int text_tooltip = R.layout.text_tooltip;
        public static final int text_tooltip_help = R.layout.text_tooltip_help;
        public static final int tooltip_highlight = R.layout.tooltip_highlight;
        public static final int vendor_rule_market_data = R.layout.vendor_rule_market_data;
        public static final int message_suppressible_buttons = R.layout.message_suppressible_buttons;
        public static final int order_entry_preview_value_first_column_text = R.layout.order_entry_preview_value_first_column_text;
        public static final int order_entry_preview_value_text = R.layout.order_entry_preview_value_text;
        public static final int order_entry_preview_cash_line = R.layout.order_entry_preview_cash_line;
        public static final int order_entry_preview_cash_cell = R.layout.order_entry_preview_cash_cell;
        public static final int order_entry_spinner_item_with_separator = R.layout.order_entry_spinner_item_with_separator;
        public static final int order_entry_spinner_item_new = R.layout.order_entry_spinner_item_new;
        public static final int account_chooser_order_entry = R.layout.account_chooser_order_entry;
    }
    /**
     * String resource ids. getString(id) returns the text. getString(id, args) also formats it by
     * String.format rules, so the arguments must match the placeholders the resource text
     * declares. getText(id) keeps any styling spans that getString drops.
     */
    public static final class StringKey {
        public static final int CHART_TECHNICAL_INDICATORS = R.string.CHART_TECHNICAL_INDICATORS;
        public static final int CHART_STUDIES_INVITE_MSG = R.string.CHART_STUDIES_INVITE_MSG;
        public static final int CHANGE_PRICE_FULL = R.string.CHANGE_PRICE_FULL;
        public static final int MD_AVAILABILITY = R.string.MD_AVAILABILITY;
        public static final int PRICE = R.string.PRICE;
        public static final int TIME = R.string.TIME;
        public static final int TIME_ZONE = R.string.TIME_ZONE;
        public static final int ACCOUNT_CAPS = R.string.ACCOUNT_CAPS;
        public static final int ACCOUNT_MANAGEMENT = R.string.ACCOUNT_MANAGEMENT;
        public static final int HELP = R.string.HELP;
        public static final int MOBILE_TOUR_TITLE = R.string.MOBILE_TOUR_TITLE;
        public static final int MAKE_CALL = R.string.MAKE_CALL;
        public static final int FAILED_TO_CALL = R.string.FAILED_TO_CALL;
        public static final int ASK_EXCH = R.string.ASK_EXCH;
        public static final int ASK_EXCHANGES = R.string.ASK_EXCHANGES;
        public static final int AS_OF_DATE = R.string.AS_OF_DATE;
        public static final int AUTHENTICATION_NOT_AVAILABLE = R.string.AUTHENTICATION_NOT_AVAILABLE;
        public static final int AUTH_FAILED = R.string.AUTH_FAILED;
        public static final int AVG_VOL = R.string.AVG_VOL;
        public static final int BID_EXCH = R.string.BID_EXCH;
        public static final int BID_EXCHANGES = R.string.BID_EXCHANGES;
        public static final int BINGO_LOGIN_INFO_MESSAGE = R.string.BINGO_LOGIN_INFO_MESSAGE;
        public static final int BUY = R.string.BUY;
        public static final int CANCEL = R.string.CANCEL;
        public static final int CAP = R.string.CAP;
        public static final int CARD_VALUES = R.string.CARD_VALUES;
        public static final int CASH_ROW_INTRO_HEADER = R.string.CASH_ROW_INTRO_HEADER;
        public static final int CASH_ROW_INTRO_TEXT = R.string.CASH_ROW_INTRO_TEXT;
        public static final int CHALLENGE = R.string.CHALLENGE;
        public static final int CHALLENGE_DESCRIPTION = R.string.CHALLENGE_DESCRIPTION;
        public static final int CHANGE_FULL = R.string.CHANGE_FULL;
        public static final int CHANGE_PERCENT = R.string.CHANGE_PERCENT;
        public static final int CHART_LOW_MEMORY = R.string.CHART_LOW_MEMORY;
        public static final int CHART_TRADER_TOOLTIP_MESSAGE = R.string.CHART_TRADER_TOOLTIP_MESSAGE;
        public static final int CONFIRM_FINGERPRINT = R.string.CONFIRM_FINGERPRINT;
        public static final int COPY = R.string.COPY;
        public static final int DATA_AVAILABILITY_STR = R.string.DATA_AVAILABILITY_STR;
        public static final int EDIT = R.string.EDIT;
        public static final int EMAIL = R.string.EMAIL;
        public static final int ENTER_CODE = R.string.ENTER_CODE;
        public static final int ENTER_PASSWORD = R.string.ENTER_PASSWORD;
        public static final int ENTER_READ_DESCRIPTION = R.string.ENTER_READ_DESCRIPTION;
        public static final int ENTER_READ_ONLY = R.string.ENTER_READ_ONLY;
        public static final int ENTER_RESPONSE_CODE = R.string.ENTER_RESPONSE_CODE;
        public static final int ENTER_USERNAME = R.string.ENTER_USERNAME;
        public static final int FINGERPRINT_PERMISSION_NEEDED = R.string.FINGERPRINT_PERMISSION_NEEDED;
        public static final int FINGERPRINT_RECOGNITION_FAILED = R.string.FINGERPRINT_RECOGNITION_FAILED;
        public static final int FINGERPRINT_TRY_AGAIN = R.string.FINGERPRINT_TRY_AGAIN;
        public static final int FTW_HIGH = R.string.FTW_HIGH;
        public static final int FTW_LOW = R.string.FTW_LOW;
        public static final int HIGH_LABEL_LONG = R.string.HIGH_LABEL_LONG;
        public static final int HIGH_LEFT_VALUE = R.string.HIGH_LEFT_VALUE;
        public static final int HIGH_RIGHT_VALUE = R.string.HIGH_RIGHT_VALUE;
        public static final int IBKEY_DEPOSITCHECK_DISCLAIMER = R.string.IBKEY_DEPOSITCHECK_DISCLAIMER;
        public static final int IBKEY_DIRECTDEBIT_REQUEST_AFFIRMED = R.string.IBKEY_DIRECTDEBIT_REQUEST_AFFIRMED;
        public static final int IBKEY_DIRECTDEBIT_REQUEST_CANCELLED = R.string.IBKEY_DIRECTDEBIT_REQUEST_CANCELLED;
        public static final int IBKEY_DIRECTDEBIT_REQUEST_CONFIRMED = R.string.IBKEY_DIRECTDEBIT_REQUEST_CONFIRMED;
        public static final int IBKEY_DIRECTDEBIT_REQUEST_PENDING = R.string.IBKEY_DIRECTDEBIT_REQUEST_PENDING;
        public static final int IBKEY_DIRECTDEBIT_REQUEST_PROCESSED = R.string.IBKEY_DIRECTDEBIT_REQUEST_PROCESSED;
        public static final int IBKEY_DIRECTDEBIT_REQUEST_PROCESSING = R.string.IBKEY_DIRECTDEBIT_REQUEST_PROCESSING;
        public static final int IBKEY_DIRECTDEBIT_REQUEST_REJECTED = R.string.IBKEY_DIRECTDEBIT_REQUEST_REJECTED;
        public static final int IBKEY_DIRECTDEBIT_UPDATE_POSSIBLE_TITLE = R.string.IBKEY_DIRECTDEBIT_UPDATE_POSSIBLE_TITLE;
        public static final int IBKEY_DIRECTDEBIT_UPDATE_REQUIED_TITLE = R.string.IBKEY_DIRECTDEBIT_UPDATE_REQUIED_TITLE;
        public static final int LANGUAGE = R.string.LANGUAGE;
        public static final int LAST_EXCH = R.string.LAST_EXCH;
        public static final int LAST_EXCHANGES = R.string.LAST_EXCHANGES;
        public static final int LAST_PRICE = R.string.LAST_PRICE;
        public static final int LAST_SIZE = R.string.LAST_SIZE;
        public static final int LEFT_VALUE = R.string.LEFT_VALUE;
        public static final int LIMIT = R.string.LIMIT;
        public static final int LIVE_TRADING_MODE = R.string.LIVE_TRADING_MODE;
        public static final int LOADING_ = R.string.LOADING_;
        public static final int LOADING_DATA_FAILED = R.string.LOADING_DATA_FAILED;
        public static final int LOADING_X = R.string.LOADING_X;
        public static final int LOG_IN_ = R.string.LOG_IN_;
        public static final int LOG_IN_PIN_PATTERN = R.string.LOG_IN_PIN_PATTERN;
        public static final int LONG = R.string.LONG;
        public static final int LOW_LABEL_LONG = R.string.LOW_LABEL_LONG;
        public static final int LOW_LEFT_VALUE = R.string.LOW_LEFT_VALUE;
        public static final int LOW_RIGHT_VALUE = R.string.LOW_RIGHT_VALUE;
        public static final int MAXIMUM_NUMBER_OF_PAGES_EXCEEDED = R.string.MAXIMUM_NUMBER_OF_PAGES_EXCEEDED;
        public static final int NEW_CHANGE_TAX_LOTS = R.string.NEW_CHANGE_TAX_LOTS;
        public static final int NEW_LANGUAGE = R.string.NEW_LANGUAGE;
        public static final int NEW_LANGUAGE_NEED_RESTART = R.string.NEW_LANGUAGE_NEED_RESTART;
        public static final int NO = R.string.NO;
        public static final int NO_ALERTS = R.string.NO_ALERTS;
        public static final int INIT_TRADE_ALERT = R.string.INIT_TRADE_ALERT;
        public static final int MTA_ALERT_FAILED = R.string.MTA_ALERT_FAILED;
        public static final int NO_CHART_AVAILABLE = R.string.NO_CHART_AVAILABLE;
        public static final int NO_DATA = R.string.NO_DATA;
        public static final int NO_DSA_MESSAGE = R.string.NO_DSA_MESSAGE;
        public static final int NO_PASSWORD_NEEDED = R.string.NO_PASSWORD_NEEDED;
        public static final int NO_PERMISSION = R.string.NO_PERMISSION;
        public static final int NO_TWO_FACTOR_ADVERTISEMENT = R.string.NO_TWO_FACTOR_ADVERTISEMENT;
        public static final int N_ORDERS = R.string.N_ORDERS;
        /**
         * OK and OK_UPPERCASE are separate string resources with their own texts; nothing here
         * turns one into the other, so the id a caller picks decides the text shown.
         */
        public static final int OK = R.string.OK;
        public static final int OK_UPPERCASE = R.string.OK_UPPERCASE;
        public static final int PAGE_NAME_ALREADY_USED = R.string.PAGE_NAME_ALREADY_USED;
        public static final int PAPER = R.string.PAPER;
        public static final int PASSWORD_DOES_NOT_MATCH_CONFIRM_PASSWORD = R.string.PASSWORD_DOES_NOT_MATCH_CONFIRM_PASSWORD;
        public static final int PICK_YOUR_DELIVERY_METHOD = R.string.PICK_YOUR_DELIVERY_METHOD;
        public static final int PLEASE_ENTER_VALID_MAIL = R.string.PLEASE_ENTER_VALID_MAIL;
        public static final int PLEASE_UNLOCK = R.string.PLEASE_UNLOCK;
        public static final int PRESET_ERROR_HELP = R.string.PRESET_ERROR_HELP;
        public static final int REFRESH = R.string.REFRESH;
        public static final int RESEARCH = R.string.RESEARCH;
        public static final int RETURN_TO_THE_DEMO = R.string.RETURN_TO_THE_DEMO;
        public static final int RIGHT_VALUE = R.string.RIGHT_VALUE;
        public static final int SCANNER_REQUEST_FAILED = R.string.SCANNER_REQUEST_FAILED;
        public static final int SELECT_SECOND_FACTOR_DEVICE_OR_SKIP = R.string.SELECT_SECOND_FACTOR_DEVICE_OR_SKIP;
        public static final int SELL = R.string.SELL;
        public static final int SHORT = R.string.SHORT;
        public static final int STOP = R.string.STOP;
        public static final int TAX_LOTS_OPTIMIZE = R.string.TAX_LOTS_OPTIMIZE;
        public static final int TAX_OPTIMIZER = R.string.TAX_OPTIMIZER;
        public static final int TEXT = R.string.TEXT;
        public static final int TRADE_FROM_CHARTS = R.string.TRADE_FROM_CHARTS;
        public static final int TRIGGER_PRICE = R.string.TRIGGER_PRICE;
        public static final int TRY_THE_DEMO = R.string.TRY_THE_DEMO;
        public static final int TWO_FACTOR_ADVERTISEMENT = R.string.TWO_FACTOR_ADVERTISEMENT;
        public static final int TWO_FACTOR_AUTHENTICATION = R.string.TWO_FACTOR_AUTHENTICATION;
        public static final int UNABLE_TO_RETRIEVE_CHART = R.string.UNABLE_TO_RETRIEVE_CHART;
        public static final int USE_PIN_OR_PASSWORD = R.string.USE_PIN_OR_PASSWORD;
        public static final int USE_SSL_HELP = R.string.USE_SSL_HELP;
        public static final int VOICE = R.string.VOICE;
        public static final int VOLUME = R.string.VOLUME;
        public static final int WAITING_DSA = R.string.WAITING_DSA;
        public static final int WATCHLIST_LIBRARY = R.string.WATCHLIST_LIBRARY;
        public static final int WATCHLIST_TOOLTIP_MESSAGE = R.string.WATCHLIST_TOOLTIP_MESSAGE;
        public static final int WATERMARK_PASSWORD = R.string.WATERMARK_PASSWORD;
        public static final int YES = R.string.YES;
        public static final int ERROR_COMMUNICATING_WITH_SERVER = R.string.ERROR_COMMUNICATING_WITH_SERVER;
        public static final int ERR_ORDER_SUBMIT = R.string.ERR_ORDER_SUBMIT;
        public static final int MESSAGE = R.string.MESSAGE;
        public static final int TIMEOUT = R.string.TIMEOUT;
        public static final int UNKNOWN_ERROR = R.string.UNKNOWN_ERROR;
        public static final int EMPTY_ORDER_TYPE = R.string.EMPTY_ORDER_TYPE;
        public static final int TIF_IS_NOT_PERMITTED_FOR_ORDER_TYPE = R.string.TIF_IS_NOT_PERMITTED_FOR_ORDER_TYPE;
        public static final int REGULATORY_FEE_ESTIMATED = R.string.REGULATORY_FEE_ESTIMATED;
        public static final int COMMISSION_ESTIMATED = R.string.COMMISSION_ESTIMATED;
        public static final int N_A = R.string.N_A;
        public static final int AVAILABLE_TO_TRADE = R.string.AVAILABLE_TO_TRADE;
        public static final int BUYING_POWER = R.string.BUYING_POWER;
        public static final int ATTACH_ORDER_NOT_AVAILABLE = R.string.ATTACH_ORDER_NOT_AVAILABLE;
        public static final int CHANGE_DEFAULT = R.string.CHANGE_DEFAULT;
        // the book trader
        public static final int AT = R.string.AT;
        public static final int ORDER_SIZE_NOT_MULTIPLE_LOT_SIZE_ERR = R.string.ORDER_SIZE_NOT_MULTIPLE_LOT_SIZE_ERR;
        public static final int YOU_MUST_SPECIFY_ACCOUNT = R.string.YOU_MUST_SPECIFY_ACCOUNT;
        public static final int ORDER_QUANTITY_REQUIRED = R.string.ORDER_QUANTITY_REQUIRED;
        public static final int WITH_TARGET = R.string.WITH_TARGET;
        public static final int WITH_BRACKET = R.string.WITH_BRACKET;
        public static final int WITH_STOP = R.string.WITH_STOP;
        public static final int PREVIEW = R.string.PREVIEW;
        public static final int PRICE_CAP = R.string.PRICE_CAP;
    }
    /**
     * A second group of R.string ids beside StringKey and the lower-case string class. No name
     * appears in more than one of the three, so a caller has to know which group holds a given
     * string. LOADING_FAILED here and StringKey.LOADING_DATA_FAILED are different ids.
     */
    public static final class Strings {
        public static final int ACCOUNT_MANAGEMENT_ACCESS_FAILED = R.string.ACCOUNT_MANAGEMENT_ACCESS_FAILED;
        public static final int ACCOUNT_MANAGEMENT_NOT_AVAILABLE = R.string.ACCOUNT_MANAGEMENT_NOT_AVAILABLE;
        public static final int LAUNCHING_ACCOUNT_MANAGEMENT = R.string.LAUNCHING_ACCOUNT_MANAGEMENT;
        public static final int LOADING_FAILED = R.string.LOADING_FAILED;
        public static final int MISSING_URL = R.string.MISSING_URL;
    }
    /**
     * A style id, passed where the platform takes a style resource, such as
     * TextView.setTextAppearance.
     */
    public static final class StyleIds {
        public static final int login_list_item_title = R.style.login_list_item_title;
    }
    /**
     * Styleable arrays and their indices for custom view attributes.
     * Context.obtainStyledAttributes(attrs, NewButton) returns a TypedArray ordered like the
     * NewButton array, and the NewButton_… ints are positions in it, not attribute ids. The
     * TypedArray has to be recycled after its values are read.
     */
    public static final class StyleableAttrs {
        /**
         * Holds the same array object as R.styleable.NewButton, not a copy. final fixes only the
         * reference, and the elements are the attribute ids that obtainStyledAttributes reads.
         */
        public static final int[] NewButton = R.styleable.NewButton;
        /**
         * An index into NewButton. Example: typedArray.getColor(NewButton_background_color,
         * fallback) reads the background_color attribute set on the view, and returns fallback
         * when neither the layout nor the style sets it.
         */
        public static final int NewButton_background_color = R.styleable.NewButton_background_color;
        public static final int NewButton_border_color = R.styleable.NewButton_border_color;
        public static final int NewButton_border_round_radius_dip = R.styleable.NewButton_border_round_radius_dip;
        public static final int NewButton_foreground_color = R.styleable.NewButton_foreground_color;
        public static final int NewButton_min_text_size = R.styleable.NewButton_min_text_size;
        public static final int NewButton_upper_case = R.styleable.NewButton_upper_case;
        /**
         * PrivacyModeTextView and its three indices work like NewButton. The PrivacyModeTextView_…
         * indices are only valid with a TypedArray obtained from this array; used with NewButton's
         * TypedArray they read a different attribute.
         */
        public static final int[] PrivacyModeTextView = R.styleable.PrivacyModeTextView;
        public static final int PrivacyModeTextView_force_ltr = R.styleable.PrivacyModeTextView_force_ltr;
        public static final int PrivacyModeTextView_keep_orig_text_color = R.styleable.PrivacyModeTextView_keep_orig_text_color;
        public static final int PrivacyModeTextView_privacyMode = R.styleable.PrivacyModeTextView_privacyMode;
    }
    /**
     * Both are R.attr ids despite the group's name, resolved through the theme. secondary_text
     * here differs from ColorIds.secondary_text, which is an R.color id.
     */
    public static final class TextColorIds {
        public static final int common_red_100 = R.attr.common_red_100;
        public static final int secondary_text = R.attr.secondary_text;
    }
    /**
     * One theme attribute id, the same one ColorRes.primary_text holds.
     */
    public static final class ThemeIds {
        public static final int primary_text = R.attr.primary_text;
    }
    /**
     * The lower-case groups from here on reuse R's own inner class names. Inside AppResources the
     * simple names attr, color, dimen and the rest mean these nested classes, which is why every
     * initializer spells out R. in full.
     */
    public static final class attr {
        public static final int toolbarNavigationButtonStyle = R.attr.toolbarNavigationButtonStyle;
        public static final int windowTitleButtonSmallStyle = R.attr.windowTitleButtonSmallStyle;
        public static final int windowTitleButtonStyle = R.attr.windowTitleButtonStyle;
    }
    public static final class color {
        public static final int toolbar_navigation_notification_color = R.color.toolbar_navigation_notification_color;
    }
    /**
     * DimenIds and this group share no name, so each dimension has exactly one entry across the
     * two and is looked for in one place only.
     */
    public static final class dimen {
        public static final int abc_action_button_min_width_material = R.dimen.abc_action_button_min_width_material;
        public static final int standart_inset = R.dimen.standart_inset;
        public static final int toolbar_navigation_width = R.dimen.toolbar_navigation_width;
        public static final int toolbar_title_margin_left = R.dimen.toolbar_title_margin_left;
        public static final int window_title_text_size_big = R.dimen.window_title_text_size_big;
        public static final int window_title_text_size_toolbar_min = R.dimen.window_title_text_size_toolbar_min;
    }
    /**
     * Toolbar drawable ids. DrawableIds and this group share no name, so each drawable listed has
     * one entry in one of them.
     */
    public static final class drawable {
        public static final int design_password_eye = R.drawable.design_password_eye;
        public static final int tws_toolbar_close = R.drawable.tws_toolbar_close;
        public static final int tws_toolbar_hamburger = R.drawable.tws_toolbar_hamburger;
        public static final int tws_toolbar_navigation_up = R.drawable.tws_toolbar_navigation_up;
        public static final int tws_toolbar_notification_hamburger = R.drawable.tws_toolbar_notification_hamburger;
        public static final int tws_toolbar_search = R.drawable.tws_toolbar_search;
        public static final int tws_toolbar_search_plus = R.drawable.tws_toolbar_search_plus;
    }
    /**
     * View ids kept in a third group besides IdRes and ViewIds; none of these five names appears
     * in IdRes.
     */
    public static final class id {
        public static final int fyi_icon = R.id.fyi_icon;
        public static final int hamburger = R.id.hamburger;
        public static final int nav_icon = R.id.nav_icon;
        public static final int notification = R.id.notification;
        public static final int vertical_ellipsis_icon_id = R.id.vertical_ellipsis_icon_id;
    }
    /**
     * BACK, FYI_FULL, MENU, NAV_MENU and SEARCH are R.string ids apart from StringKey and Strings
     * and are read the same way, with getString or getText.
     */
    public static final class string {
        public static final int BACK = R.string.BACK;
        public static final int FYI_FULL = R.string.FYI_FULL;
        public static final int MENU = R.string.MENU;
        public static final int NAV_MENU = R.string.NAV_MENU;
        public static final int SEARCH = R.string.SEARCH;
    }
    public static final class style {
        public static final int windowTitleText = R.style.windowTitleText;
    }
    /**
     * Two styleable arrays, TwsToolbar and TwsToolbarLayoutParams; each index constant belongs to
     * the array whose name it starts with. TwsToolbarLayoutParams_android_layout_gravity indexes
     * the platform attribute android:layout_gravity within that array, following aapt's naming for
     * android: attributes.
     */
    public static final class styleable {
        public static final int[] TwsToolbar = R.styleable.TwsToolbar;
        public static final int[] TwsToolbarLayoutParams = R.styleable.TwsToolbarLayoutParams;
        public static final int TwsToolbarLayoutParams_android_layout_gravity = R.styleable.TwsToolbarLayoutParams_android_layout_gravity;
        public static final int TwsToolbarLayoutParams_role = R.styleable.TwsToolbarLayoutParams_role;
        /**
         * The TwsToolbar_… indices are only valid against a TypedArray from
         * obtainStyledAttributes(attrs, TwsToolbar). Read against the layout-params array, the
         * same number points to another attribute.
         */
        public static final int TwsToolbar_navigation_default_drawable = R.styleable.TwsToolbar_navigation_default_drawable;
        public static final int TwsToolbar_notification_default = R.styleable.TwsToolbar_notification_default;
        public static final int TwsToolbar_privacymode_default = R.styleable.TwsToolbar_privacymode_default;
        public static final int TwsToolbar_search_default = R.styleable.TwsToolbar_search_default;
        public static final int TwsToolbar_tint = R.styleable.TwsToolbar_tint;
        public static final int TwsToolbar_titleTextColor = R.styleable.TwsToolbar_titleTextColor;
        public static final int TwsToolbar_title_default = R.styleable.TwsToolbar_title_default;
    }
    /**
     * Two more view ids outside IdRes. attachOrderNotAvailable and attachOrderAvailable are
     * distinct, so code finds each of the two views through its own lookup.
     */
    public static final class ViewIds {
        public static final int attachOrderNotAvailable = R.id.attachOrderNotAvailable;
        public static final int attachOrderAvailable = R.id.attachOrderAvailable;
    }
}
