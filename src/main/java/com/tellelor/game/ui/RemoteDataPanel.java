/*
 * Scrollable panel that pages rows from a server command into a table and hands each header and
 * row to subclasses to draw. Each request sends the id of the last loaded row and the page size.
 * The first reply, with maxId below zero, also carries the column layout, which clears the table
 * and draws the header. Each row's id column advances maxId so the next request continues after
 * it, and a trailing flag marks when no pages remain. Scrolling to the bottom triggers the next
 * load, and reset starts paging again from the beginning.
 */
package com.tellelor.game.ui;

import com.badlogic.gdx.scenes.scene2d.Event;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.tellelor.game.App;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.widget.VisTable;

import java.util.Date;

public abstract class RemoteDataPanel extends ScrollPane {
	/**
	 * Column type codes as sent by the server. Each code decides how a cell is read from the
	 * reply, how its text is formatted and how it is aligned.
	 */
	public static final byte TYPE_BYTE = 1;
	public static final byte TYPE_SHORT = 2;
	public static final byte TYPE_INT = 3;
	public static final byte TYPE_LONG = 4;
	public static final byte TYPE_ASCII = 5;
	public static final byte TYPE_STRING = 6;
	public static final byte TYPE_DATE = 7;
	public static final byte TYPE_LONG_MONEY = 8;
	/**
	 * Read as a long but never displayed.
	 */
	public static final byte TYPE_LONG_HIDDEN = 51;
	public static final byte TYPE_STRING_WRAP = 11;
	protected Column[] columns;
	protected byte idColumnIndex;
	protected String indexColumnName;
	/**
	 * Rows asked for per request, sent as a single byte.
	 */
	protected byte pageSize = 15;
	protected boolean fullyLoaded = false;
	//the max id of the row that have been loaded
	protected long maxId = -1;
	/**
	 * Rows added since the header, so the row index runs on across pages.
	 */
	private int rowCount;
	protected final VisTable contentTable;
	protected final String commandCode;

	public RemoteDataPanel(VisTable contentTable, String commandCode) {
		super(contentTable);
		this.contentTable = contentTable;
		this.commandCode = commandCode;

		addListener(new EventListener() {
			@Override
			public boolean handle(Event event) {
				// Any event fired while scrolled to the very bottom requests the next page. Only
				// fullyLoaded stops these repeated requests; a page that comes twice is added once.
				if (getScrollPercentY() == 1) {
					try {
						loadData();
					} catch (Exception e) {
						App.handleException(e);
					}
				}
				return false;
			}
		});
	}

	protected OutboundMessage createRequest() throws Exception {
		OutboundMessage request = new OutboundMessage(getCommandCode());
		fillRequestParameter(request);
		return request;
	}

	protected void fillRequestParameter(OutboundMessage request) throws Exception {
		// Wire order is the last loaded id, then the page size. On the first request the id is -1,
		// which also asks for the header.
		request.writeLong(maxId);
		request.writeByte(getPageSize());
	}

    public void loadData() throws Exception {
		loadData(null);
	}

	public void loadData(final Callback callback) throws Exception {
		if (fullyLoaded) {
			return;
		}

		final long lastId = maxId;
		App.send(createRequest(), new ResponseProcessor() {
			@Override
			public void process(InboundMessage in) throws Exception {
				// Asked again from the same last id before the first reply was handled, the page
				// comes twice; once one has moved maxId on (or reset has), the other is dropped.
				if (lastId != maxId) {
					return;
				}
				if (maxId < 0) {
					//load header info at the first request
					contentTable.clearChildren();
					rowCount = 0;
					// Header layout: id column index, index column name, column count, then a
					// type, code and name for each column.
					idColumnIndex = in.readByte();
					indexColumnName = in.readString();
					byte numberOfColumns = in.readByte();
					columns = new Column[numberOfColumns];
					for (int i = 0; i < numberOfColumns; i++) {
						byte type = in.readByte();
						String code = in.readAscii();
						String name = in.readString();
						columns[i] = new Column(name, code, type);
					}

					//display header
					addHeaderRow();
				}

				byte numberOfRows = in.readByte();
				for (int i = 0; i < numberOfRows; i++) {

					Object[] values = new Object[columns.length];
					for (int j = 0; j < columns.length; j++) {
						Object cellValue;
						switch (columns[j].type) {
							case TYPE_BYTE:
								cellValue = in.readByte();
								break;
							case TYPE_SHORT:
								cellValue = in.readShort();
								break;
							case TYPE_INT:
								cellValue = in.readInt();
								break;
							case TYPE_LONG:
							case TYPE_DATE:
							case TYPE_LONG_MONEY:
							case TYPE_LONG_HIDDEN:
								cellValue = in.readLong();
								break;
							case TYPE_ASCII:
								cellValue = in.readAscii();
								break;
							case TYPE_STRING:
							case TYPE_STRING_WRAP:
								cellValue = in.readString();
								break;
							default:
								// An unknown type reads nothing and leaves that cell null.
								continue;
						}
						values[j] = cellValue;
					}

					if (idColumnIndex >= 0) {
						// The id column must be one of the long-read types, because the value is
						// unboxed from a Long. With a negative id index maxId stays -1, so every
						// later reply is parsed as a first page again, header included.
						maxId = (long) values[idColumnIndex];
					}
					addDataRow(values, rowCount++);
				}
				// A trailing 0x01 means more pages exist; any other value stops further loads
				// until reset.
				fullyLoaded = (in.readByte() != 0x01);
				if (callback != null) {
					callback.call();
				}
			}
		}, false, true);
	}

	public abstract void addHeaderRow();

	public abstract void addDataRow(Object[] values, int rowIndex);

	protected String formatColumnValue(Object columnValue, Column column) {
		String text;
		switch (column.type) {
			case TYPE_BYTE:
			case TYPE_SHORT:
			case TYPE_INT:
			case TYPE_LONG:
				text = String.valueOf(columnValue);
				break;
			case TYPE_DATE:
				// Dates arrive as epoch milliseconds and show as day/month/year with time to the
				// second.
				text = App.instance.formatDate(new Date((long) columnValue), "dd/MM/yyyy HH:mm:ss");
				break;
			case TYPE_LONG_MONEY:
				text = StringUtil.formatMoney(((Number) columnValue).longValue());
				break;
			default:
				text = String.valueOf(columnValue);
				break;
		}
		return text;
	}

	public byte getPageSize() {
		return pageSize;
	}

	public void setPageSize(byte pageSize) {
		this.pageSize = pageSize;
	}

	public boolean shouldDisplayIndexColumn() {
		// A null or empty name hides the index column in the header and in every row.
		return indexColumnName != null && !indexColumnName.isEmpty();
	}

	public String getIndexColumnName() {
		return indexColumnName;
	}

	public void setIndexColumnName(String indexColumnName) {
		this.indexColumnName = indexColumnName;
	}

	public String getCommandCode() {
		return commandCode;
	}

	/**
	 * Reset this table to reload data from server from the beginning.
	 */
	public void reset() {
		// The next reply then sees maxId below zero, clears the table and rebuilds the header. A
		// reply still pending for a later page is dropped by the lastId check.
		fullyLoaded = false;
		maxId = -1;
	}

	/**
	 * Info of a data column
	 */
	public static class Column {
		public byte type;
		public String code;
		public String name;

		public Column(String name, String code, byte type) {
			this.type = type;
			this.code = code;
			this.name = name;
		}
	}
}
