/*
 * Turns a feature update message into an immutable study record. parseStudy reads the full set of
 * header fields from the message block, and parseSummary reads a smaller subset plus the
 * last-update time. Both hand the message body to parseGroups, which builds the sorted list of
 * groups and their items. Any field a parser does not read stays null, so callers must expect null
 * from the matching getter depending on which parser built the object.
 */
package app.study;

import utils.AppLog;

import app.control.PriceFormatter;

import messages.FeatureUpdateMessage;
import messages.MessageBlock;
import messages.MessageParser;
import messages.fields.FieldKeys;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Object incapsulate studies data.
 */
public class StudyData {
	private final String key;
	private final String name;
	private final Integer studyType;
	private final Integer sequence;
	private final String symbol;
	private final String description;
	private final String title;
	private final String category;
	private final String unit;
	private final String format;
	private final Long timestamp;
	private final String source;
	private final Integer rank;
	private final Integer count;
	private final PriceFormatter alert;
	private final List<StudyGroup> items;
	private final String label;
	private final String note;
	private final Long lastUpdated;
	private final Integer flags;

	public Integer getStudyType() {
		return studyType;
	}

	public Integer getSequence() {
		return sequence;
	}

	public String getSymbol() {
		return symbol;
	}

	public String getDescription() {
		return description;
	}

	public String getUnit() {
		return unit;
	}

	public String getFormat() {
		return format;
	}

	public Long getTimestamp() {
		return timestamp;
	}

	public String getSource() {
		return source;
	}

	public Integer getCount() {
		return count;
	}

	public PriceFormatter getAlert() {
		return alert;
	}

	public List<StudyGroup> getItems() {
		return items;
	}

	public String getLabel() {
		return label;
	}

	public String getNote() {
		return note;
	}

	public Long getLastUpdated() {
		return lastUpdated;
	}

	public Integer getFlags() {
		return flags;
	}

	/**
	 * Parameter order differs from field order: sequence comes after count, followed by alert,
	 * items, label, note, lastUpdated and flags, so positional calls must follow this list rather
	 * than the field declarations. The items list reference is stored as given.
	 */
	public StudyData(String key, String name, Integer studyType, String description, String title, String category, String unit, String symbol, String format, Long timestamp, 
					 String source, Integer rank, Integer count, Integer sequence, PriceFormatter alert, List<StudyGroup> items, String label, 
					 String note, Long lastUpdated, Integer flags) {
		super();
		this.key = key;
		this.name = name;
		this.studyType = studyType;
		this.sequence = sequence;
		this.symbol = symbol;
		this.description = description;
		this.title = title;
		this.category = category;
		this.unit = unit;
		this.format = format;
		this.timestamp = timestamp;
		this.source = source;
		this.rank = rank;
		this.count = count;
		this.alert = alert;
		this.items = items;
		this.label = label;
		this.note = note;
		this.lastUpdated = lastUpdated;
		this.flags = flags;
	}
	
	/**
	 * Fill study model from update message
	 */
	public static StudyData parseStudy(FeatureUpdateMessage msg) {
		MessageBlock block = msg.getBlock();
		
        final String key = FieldKeys.KEY.get(block);
        final String name = FieldKeys.NAME.get(block);
        final Integer studyType = FieldKeys.STUDY_TYPE.get(block);
        final Integer sequence = FieldKeys.SEQUENCE.get(block);
        final String desc = FieldKeys.DESCRIPTION.get(block);
        final String title = FieldKeys.TITLE.get(block);
        final String category = FieldKeys.CATEGORY.get(block);
        final String unit = FieldKeys.UNIT.get(block);
        final String symbol = FieldKeys.SYMBOL.get(block);
        final String format = FieldKeys.FORMAT.get(block);
        final Long timestamp = FieldKeys.TIMESTAMP.get(block);		
        final String source = FieldKeys.SOURCE.get(block);		
        final Integer rank = FieldKeys.RANK.get(block);
        final Integer count = FieldKeys.COUNT.get(block);
		final Integer precision = FieldKeys.PRECISION.get(block);
		final String priceFormat = FieldKeys.PRICE_FORMAT.get(block);	
		final String label = FieldKeys.LABEL.get(block);
		final String note = FieldKeys.NOTE.get(block);
		final Integer flags = FieldKeys.FLAGS.get(block);
		// The formatter is created only when both a precision and a non-empty price format are
		// present; otherwise alert stays null and getAlert returns null.
		PriceFormatter alert = null;
		if(precision != null && AppLog.isNotEmpty(priceFormat)) {
			alert = PriceFormatter.create(precision, priceFormat);
		}
		// The option is set only on an existing formatter, with false passed as the fallback value
		// for parseBoolean.
		if(alert != null) {
			alert.setOption(AppLog.parseBoolean(FieldKeys.FORMAT_OPTION.get(block), false));
		}
		
		List<StudyGroup> items = parseGroups(msg.getBody());
		// lastUpdated is always null here; only parseSummary fills it.
		return new StudyData(key, name, studyType, desc, title, category, unit, symbol, format, timestamp, source, rank, count, sequence, alert, items, label, note, null, flags);
	}

	/**
	 * Field keys passed with the body to MessageParser.parse when splitting the body into lines.
	 */
	private static final int[] fieldIds = new int[]{
        FieldKeys.GROUP_ID.getKey(), // group
        FieldKeys.QUANTITY.getKey(), // quanity
    };
	
	/**
	 * Get study summary from study update message.
	 */
	public static StudyData parseSummary(FeatureUpdateMessage msg) {
		MessageBlock block = msg.getBlock();
        final String name = FieldKeys.NAME.get(block);
        final String unit = FieldKeys.UNIT.get(block);
        final String symbol = FieldKeys.SYMBOL.get(block);
        final String source = FieldKeys.SOURCE.get(block);		
        final Integer rank = FieldKeys.RANK.get(block);
        final Integer count = FieldKeys.COUNT.get(block);
		final String label = FieldKeys.LABEL.get(block);
		final String note = FieldKeys.NOTE.get(block);
		final Long lastUpdated = FieldKeys.LAST_UPDATED.get(block);
		List<StudyGroup> items = parseGroups(msg.getBody());
		// Only the summary fields are set; key, studyType, description, title, category, format,
		// timestamp, sequence, alert and flags are left null.
		return new StudyData(null, name, null, null, null, null, unit, symbol, null, null, source, rank, count, null, null, items, label, note, lastUpdated, null);
	}
	
	/**
	 * Fill groups data
	 */
	protected static List<StudyGroup> parseGroups(final String body) {
		// Each parsed line either opens a new group when it has a non-empty group id, or, when it
		// has a non-empty quantity, adds an item to the most recently opened group. Quantity lines
		// before the first group are dropped, and other lines are ignored.
		List<MessageBlock> lines = MessageParser.parse(fieldIds, body);
		int size = lines.size();
		// Created lazily, so a body without any group line yields null rather than an empty list,
		// and callers must null-check.
		List<StudyGroup> groups = null;
		StudyGroup current = null;
		for(int i=0; i<size; ++i) {
			MessageBlock line = lines.get(i);
			String id = line.getString(FieldKeys.GROUP_ID.getKey());
			if(AppLog.isNotEmpty(id)) {
				if(groups == null) {
					groups = new ArrayList<StudyGroup>();
				}
				current = new StudyGroup(id);
				groups.add(current);
				String error = line.getString(FieldKeys.GROUP_ERROR.getKey());
				// The error is stored as read, empty included; only a non-empty error is also
				// logged.
				current.setError(error);
				if(AppLog.isNotEmpty(error)) {
					AppLog.err("studyError(" + id + "): " + error);
				}
			} else {
				String quanity = line.getString(FieldKeys.QUANTITY.getKey());
				if(AppLog.isNotEmpty(quanity) && current != null) {
					Integer seqn = line.getInteger(FieldKeys.ITEM_SEQUENCE.getKey());
					String conid = line.getString(FieldKeys.CONID.getKey());
					String value = line.getString(FieldKeys.ITEM_VALUE.getKey());
					current.addItem(new StudyItem(quanity, value, seqn, conid));
				}
			}
		}
		// sort
		if(groups != null) {
			// When both ids parse as integers they compare numerically, so "9" sorts before "10".
			// If either fails to parse, plain string order is used, so "A" and "10" compare
			// character by character.
			Collections.sort(groups, new Comparator<StudyGroup>() {
				@Override
				public int compare(StudyGroup o1, StudyGroup o2) {
					String id1 = o1.getId();
					String id2 = o2.getId();
					try {
						int num1 = Integer.parseInt(id1);
						int num2 = Integer.parseInt(id2);
						return num1 - num2;
					} catch (NumberFormatException e) {
					}
					return id1.compareTo(id2);
				}
			});
		}
		return groups;
	}
}
