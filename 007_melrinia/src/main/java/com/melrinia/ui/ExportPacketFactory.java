/*
 * Maps each supported exchange format to a new builder for its export packet; any other format
 * raises UnsupportedOperationException.
 */
package com.melrinia.ui;

public class ExportPacketFactory {

	private ExportPacketFactory() {
	}

	public static DocumentFactory createPacket(ExchangeFormat exchangeFormat) {
		switch (exchangeFormat) {
		case ESID:
			return new EsidPacketBuilder();
		case ED211:
			return new ReportXmlBuilder();
		case EPD:
			return new EpdPacketBuilder();
		default:
			throw new UnsupportedOperationException(
					"Неподдерживаемый тип экспортируемого пакета");
		}
	}
}
