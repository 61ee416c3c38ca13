package com.melrinia.security.scard;

/**
 * Заголовок контейнера.
 */
final class ContainerBlock {

	/**
	 * The first four bytes of every block must equal this signature, or parse rejects it.
	 */
	private static final byte[] MAGIC_HEADER = new byte[] {
		0x69, 0x62, 0x6D, 0x66
	};

	/** Буфер с данными */
	private byte[] data;

	/** Длина данных */
	private int payloadLength = 0;

	/**
	 * Конструктор по умолчанию.
	 */
	ContainerBlock() {
		// Fixed 64-byte header: bytes 0-3 signature, 4 type, 5 flags, 6-37 identifier. The payload
		// starts at offset 64.
		this.data = new byte[64];
		System.arraycopy(MAGIC_HEADER, 0, data, 0, 4);
	}

	/**
	 * Конструктор по байтам
	 * @param bytes содержимое в виде байт
	 */
	private ContainerBlock(byte[] bytes) {
		this.data = new byte[bytes.length];
		System.arraycopy(bytes, 0, data, 0, bytes.length);
		// Anything past 64 bytes is payload; e.g. 100 input bytes give a 36-byte payload.
		this.payloadLength = bytes.length - 64;
	}

	/**
	 * Создание заголовка
	 * @param bytes содержимое заголовка в виде массива байт
	 * @return созданный заголовок
	 */
	static ContainerBlock parse(byte[] bytes) {
		if (bytes==null || bytes.length < 64 ||
				bytes[0]!=MAGIC_HEADER[0] ||
				bytes[1]!=MAGIC_HEADER[1] ||
				bytes[2]!=MAGIC_HEADER[2] ||
				bytes[3]!=MAGIC_HEADER[3]) {
			// Null input, fewer than 64 bytes, or a wrong signature gives null instead of an
			// exception.
			return null;
		} else {
			return new ContainerBlock(bytes);
		}
	}

	/**
	 * Возвращает тип контейнера
	 * @return тип контейнера
	 */
	final int getType() {
		return data[4];
	}

	/**
	 * Сброс значения типа в 0x10
	 */
	final void resetType() {
		data[4] = 16;
	}

	/**
	 * Возвращает флаги
	 * @return флаги
	 */
	final int getFlags() {
		return data[5];
	}

	/**
	 * Задание флагов
	 * @param flags флаги
	 */
	final void setFlags(int flags) {
		data[5] = (byte) flags;
	}

	/**
	 * Возвращает полезные данные заголовка
	 * @return полезные данные заголовка
	 */
	final byte[] getPayload() {
		// An empty payload returns null, not an empty array.
		if (payloadLength == 0) return null;
		byte[] payload = new byte[payloadLength];
		System.arraycopy(data, 64, payload, 0, payload.length);
		return payload;
	}

	/**
	 * Задание полезных данных заголовка
	 * @param payload полезные данные заголовка
	 */
	final void setPayload(byte[] payload) {
		// The buffer only grows and keeps the existing header. toBytes uses payloadLength, so
		// leftover bytes from an older, longer payload are dropped.
		if (64 + payload.length > data.length) {
			byte[] oldData = new byte[data.length];
			System.arraycopy(data, 0, oldData, 0, data.length);
			data = new byte[64 + payload.length];
			System.arraycopy(oldData, 0, data, 0, oldData.length);
		}
		System.arraycopy(payload, 0, data, 64, payload.length);
		payloadLength = payload.length;
	}

	/**
	 * Возвращает идентификатор заголовка
	 * @return идентификатор заголовка
	 */
	final byte[] getIdentifier() {
		byte[] identifier = new byte[32];
		System.arraycopy(data, 6, identifier, 0, 32);
		return identifier;
	}

	/**
	 * Задание идентификатора заголовка
	 * @param identifier идентификатор заголовка
	 */
	final void setIdentifier(byte[] identifier) {
		// Copies as many bytes as given; more than 32 would overwrite the type/flags area's
		// neighbours and the payload.
		System.arraycopy(identifier, 0, data, 6, identifier.length);
	}

	/**
	 * Возвращает представление заголовка в виде массива байт
	 * @return представление в виде массива байт
	 */
	final byte[] toBytes() {
		byte[] bytes = new byte[64 + payloadLength];
		System.arraycopy(data, 0, bytes, 0, bytes.length);
		return bytes;
	}

}
