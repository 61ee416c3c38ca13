/*
 * Spells a whole number out in Ukrainian words and works out a case code from its last two digits.
 * The constructor splits the number into three-digit groups, lowest first, and spells each one
 * with groupToString. It does this once in masculine and once in feminine form and stores both
 * strings. The case code is set during the same pass. getCase, toString and toString(int) only
 * read these stored results, so nothing changes after construction.
 */
package com.melrinia.util;

import java.math.BigInteger;

public class VerbalNumber_ua {
	/**
	 * Gender selectors passed as sort. They only change the words for one and two in the lowest
	 * group; higher groups pick their gender from the position.
	 */
	public final static int MALE_SORT = 0;
	public final static int FEMALE_SORT = 1;

	/**
	 * Case codes returned by getCase. Which one is chosen depends only on the last two digits of
	 * the number.
	 */
	public final static int NOMINITIVE_CASE = 0;
	public final static int GENITIVE_CASE = 1;
	public final static int ACCUSATIVE_CASE = 2;
	public final static int PREPOSITIONAL_CASE = 3;

	/**
	 * Divisor used to peel off one three-digit group at a time.
	 */
	private final static BigInteger THOUSAND = new BigInteger("1000");

	private BigInteger number;
	/**
	 * Both spellings are built eagerly in the constructor, so the toString methods do no work of
	 * their own.
	 */
	private String maleValue;
	private String femaleValue;
	/**
	 * Падеж
	 */
	private int entityCase;

	/**
	 * A malformed string makes the BigInteger constructor throw NumberFormatException before
	 * anything is spelled.
	 */
	public VerbalNumber_ua(String value) {
		this(new BigInteger(value));
	}

	public VerbalNumber_ua(BigInteger number) {
		this.number = number;
		// Each call sets entityCase again. The value is the same for both sorts because it depends
		// only on the digits.
		maleValue = toVerbalNumber(MALE_SORT);
		femaleValue = toVerbalNumber(FEMALE_SORT);
	}

	/**
	 * Builds the full spelling for one gender and sets entityCase as a side effect. Groups are
	 * spelled from the lowest up and each one is prepended.
	 */
	private String toVerbalNumber(int sort) {
		StringBuffer data = new StringBuffer();
		// Zero is handled up front because groupToString returns empty text for a zero group.
		// Without this the result would be an empty string.
		if (number.signum() == 0) {
			entityCase = GENITIVE_CASE;
			return "\u043D\u0443\u043B\u044C";
		}
		int position = 0; // 0 = единицы, 1 = тысячи, 2 = миллионы, 3 =
		// миллиарды, 4 = триллионы
		// Разделяем большое число на группы по 3 цифры

		BigInteger big_i, res;
		BigInteger[] bi;
		// granulate the number
		bi = number.divideAndRemainder(THOUSAND);
		big_i = bi[0];
		res = bi[1];
		do {
			int res_int = res.intValue();

			// Prepending puts higher groups ahead of lower ones. For example, 21005 yields group 5
			// at position 0, then group 21 at position 1, which lands in front of it.
			data.insert(0, groupToString(res_int, position, sort));

			// Only the lowest group decides the case. 112 gives genitive because of the teen, 21
			// gives NOMINITIVE_CASE, 22 gives ACCUSATIVE_CASE, and 25 or 20 gives GENITIVE_CASE.
			if (position == 0) {
				int tensDigit = (res_int % 100) / 10; // разряд десяток

				// Определяем падеж по двум последним цифрам числа
				switch (tensDigit) {
				case 1:
					entityCase = GENITIVE_CASE;
					break;

				default:

					int unitsDigit = res_int % 10; // разряд единиц

					switch (unitsDigit) {
					case 1:
						entityCase = NOMINITIVE_CASE;
						break;
					case 2:
					case 3:
					case 4:
						entityCase = ACCUSATIVE_CASE;
						break;
					default:
						entityCase = GENITIVE_CASE;
						break;
					}

					break;
				}

			}
			// Переходим к следующей группе
			bi = big_i.divideAndRemainder(THOUSAND); // получаем частное и остаток от деления на тысячу
			big_i = bi[0];
			res = bi[1];

			position++;

		} while (big_i.signum() != 0 || res.signum() != 0); // пока остались ненулевые разряды

		// Each word carries a trailing space, so trim removes the one left at the end.
		return data.toString().trim();
	}

	/**
	 * Spells one group of 0 to 999: hundreds, then tens or a teen word, then units, then the scale
	 * word for its position. Position 0 gets no scale word.
	 */
	private String groupToString(int group, int position, int sort) {
		StringBuffer strBuf;
		int unitsDigit, tensDigit, hundredsDigit;
		String s = "";
		// A zero group returns before any scale word or size check. This is why 1000000 has no
		// word for its empty thousands group.
		if (group == 0)
			return s;

		strBuf = new StringBuffer(32);

		hundredsDigit = group / 100; // разряд сотен
		switch (hundredsDigit) {
		case 1:
			s = "\u0441\u0442\u043E ";
			break; // сто
		case 2:
			s = "\u0434\u0432\u0456\u0441\u0442\u0456 ";
			break; // двісті
		case 3:
			s = "\u0442\u0440\u0438\u0441\u0442\u0430 ";
			break; // триста
		case 4:
			s = "\u0447\u043E\u0442\u0438\u0440\u0438\u0441\u0442\u0430 ";
			break; // чотириста
		case 5:
			s = "\u043F'\u044F\u0442\u0441\u043E\u0442 ";
			break; // п'ятсот
		case 6:
			s = "\u0448\u0456\u0441\u0442\u0441\u043E\u0442 ";
			break; // шістсот
		case 7:
			s = "\u0441\u0456\u043C\u0441\u043E\u0442 ";
			break; // сімсот
		case 8:
			s = "\u0432\u0456\u0441\u0456\u043C\u0441\u043E\u0442 ";
			break; // вісімсот
		case 9:
			s = "\u0434\u0435\u0432'\u044F\u0442\u0441\u043E\u0442 ";
			break; // дев'ятсот
		}
		strBuf.append(s); // добавляем слова (сотни)
		s = "";

		tensDigit = (group % 100) / 10; // разряд десяток

		switch (tensDigit) {
		case 2:
			s = "\u0434\u0432\u0430\u0434\u0446\u044F\u0442\u044C ";
			break; // двадцять
		case 3:
			s = "\u0442\u0440\u0438\u0434\u0446\u044F\u0442\u044C ";
			break; // тридцять
		case 4:
			s = "\u0441\u043E\u0440\u043E\u043A ";
			break; // сорок
		case 5:
			s = "\u043F'\u044F\u0442\u0434\u0435\u0441\u044F\u0442 ";
			break; // п'ятдесят
		case 6:
			s = "\u0448\u0456\u0441\u0442\u0434\u0435\u0441\u044F\u0442 ";
			break; // шістдесят
		case 7:
			s = "\u0441\u0456\u043C\u0434\u0435\u0441\u044F\u0442 ";
			break; // сімдесят
		case 8:
			s = "\u0432\u0456\u0441\u0456\u043C\u0434\u0435\u0441\u044F\u0442 ";
			break; // вісімдесят
		case 9:
			s = "\u0434\u0435\u0432'\u044F\u043D\u043E\u0441\u0442\u043E ";
			break; // дев'яносто
		}
		strBuf.append(s); // добавляем слова (десятки)
		s = "";

		unitsDigit = group % 10; // разряд единиц
		// числа от 10 до 19 называются отдельными словами
		if (tensDigit == 1) {
			switch (unitsDigit) {
			case 0:
				s = "\u0434\u0435\u0441\u044F\u0442\u044C ";
				break; // десять
			case 1:
				s = "\u043E\u0434\u0438\u043D\u0430\u0434\u0446\u044F\u0442\u044C ";
				break; // одинадцять
			case 2:
				s = "\u0434\u0432\u0430\u043D\u0430\u0434\u0446\u044F\u0442\u044C ";
				break; // дванадцять
			case 3:
				s = "\u0442\u0440\u0438\u043D\u0430\u0434\u0446\u044F\u0442\u044C ";
				break; // тринадцять
			case 4:
				s = "\u0447\u043E\u0442\u0438\u0440\u043D\u0430\u0434\u0446\u044F\u0442\u044C ";
				break; // чотирнадцять
			case 5:
				s = "\u043F'\u044F\u0442\u043D\u0430\u0434\u0446\u044F\u0442\u044C ";
				break; // п'ятнадцять
			case 6:
				s = "\u0448\u0456\u0441\u0442\u043D\u0430\u0434\u0446\u044F\u0442\u044C ";
				break; // шістнадцять
			case 7:
				s = "\u0441\u0456\u043C\u043D\u0430\u0434\u0446\u044F\u0442\u044C ";
				break; // сімнадцять
			case 8:
				s = "\u0432\u0456\u0441\u0456\u043C\u043D\u0430\u0434\u0446\u044F\u0442\u044C ";
				break; // вісімнадцять
			case 9:
				s = "\u0434\u0435\u0432'\u044F\u0442\u043D\u0430\u0434\u0446\u044F\u0442\u044C ";
				break; // дев'ятнадцять
			}
		} else
			switch (unitsDigit) {
			case 1:
				// At position 0 the gender comes from sort, at position 1 the feminine form is
				// always used, and from position 2 the masculine form.
				switch (position) {
				case 0:
					if (sort == MALE_SORT)
						s = "\u043E\u0434\u0438\u043D "; // один
					else
						s = "\u043E\u0434\u043D\u0430 "; // одна
					break;
				case 1:
					s = "\u043E\u0434\u043D\u0430 "; // одна тисяча
					break;
				default:
					s = "\u043E\u0434\u0438\u043D "; // один мільйон
				}
				break;
			case 2:
				switch (position) {
				case 0:
					if (sort == MALE_SORT)
						s = "\u0434\u0432\u0430 ";
					else
						s = "\u0434\u0432\u0456 ";
					break; // два; дві
				case 1:
					s = "\u0434\u0432\u0456 ";
					break; // дві тисячі
				default:
					s = "\u0434\u0432\u0430 "; // два мільйони
				}
				break;
			case 3:
				s = "\u0442\u0440\u0438 ";
				break; // три
			case 4:
				s = "\u0447\u043E\u0442\u0438\u0440\u0438 ";
				break; // чотири
			case 5:
				s = "\u043F'\u044F\u0442\u044C ";
				break; // п'ять
			case 6:
				s = "\u0448\u0456\u0441\u0442\u044C ";
				break; // шість
			case 7:
				s = "\u0441\u0456\u043C ";
				break; // сім
			case 8:
				s = "\u0432\u0456\u0441\u0456\u043C ";
				break; // вісім
			case 9:
				s = "\u0434\u0435\u0432'\u044F\u0442\u044C ";
				break; // дев'ять
			}
		strBuf.append(s); // добавляем слова (единицы)
		s = "";
		// The scale word has three forms. A teen, or a units digit of 0 or 5 to 9, takes one form.
		// A units digit of 1 takes another, and 2 to 4 take the third. Group 21 at position 1
		// therefore takes the units-1 form.
		switch (position) {
		case 1:
			if (tensDigit == 1)
				s = "\u0442\u0438\u0441\u044F\u0447 ";
			else
				switch (unitsDigit) {
				case 1:
					s = "\u0442\u0438\u0441\u044F\u0447\u0430 ";
					break;
				case 2:
				case 3:
				case 4:
					s = "\u0442\u0438\u0441\u044F\u0447\u0456 ";
					break; // і
				default:
					s = "\u0442\u0438\u0441\u044F\u0447 ";
					break; // =0, >4
				}
			break;
		case 2:
			if (tensDigit == 1)
				s = "\u043C\u0456\u043B\u044C\u0439\u043E\u043D\u0456\u0432 "; // ів
			else
				switch (unitsDigit) {
				case 1:
					s = "\u043C\u0456\u043B\u044C\u0439\u043E\u043D ";
					break;
				case 2:
				case 3:
				case 4:
					s = "\u043C\u0456\u043B\u044C\u0439\u043E\u043D\u0430 ";
					break; // а
				default:
					s = "\u043C\u0456\u043B\u044C\u0439\u043E\u043D\u0456\u0432 "; // ів
				}
			break;
		case 3:
			if (tensDigit == 1)
				s = "\u043C\u0456\u043B\u044C\u044F\u0440\u0434\u0456\u0432 "; // ів
			else
				switch (unitsDigit) {
				case 1:
					s = "\u043C\u0456\u043B\u044C\u044F\u0440\u0434 ";
					break;
				case 2:
				case 3:
				case 4:
					s = "\u043C\u0456\u043B\u044C\u044F\u0440\u0434\u0430 "; // а
					break;
				default:
					s = "\u043C\u0456\u043B\u044C\u044F\u0440\u0434\u0456\u0432 "; // ів
					break;
				}
			break;
		case 4:
			if (tensDigit == 1) {
				s = "\u0442\u0440\u0438\u043B\u044C\u0439\u043E\u043D\u0456\u0432 "; // ів
			} else
				switch (unitsDigit) {
				case 1:
					s = "\u0442\u0440\u0438\u043B\u044C\u0439\u043E\u043D ";
					break;
				case 2:
				case 3:
				case 4:
					s = "\u0442\u0440\u0438\u043B\u044C\u0439\u043E\u043D\u0430 "; // а
					break;
				default:
					s = "\u0442\u0440\u0438\u043B\u044C\u0439\u043E\u043D\u0456\u0432 "; // ів
					break;
				}
			break;
		case 0:
			break;
		// Positions above 4 have no scale word. Any positive number of 10^15 or more has a nonzero
		// group there, so the constructor throws.
		default:
			throw new IllegalArgumentException("number is too large");
		}
		strBuf.append(s); // добавляем слова (тысячи, миллионы, миллиарды, триллионы)
		return strBuf.toString(); // переводим в строковой тип и возвращаем в качестве результата
	}

	/**
	 * Returns the code set while the spelling was built in the constructor.
	 */
	public int getCase() {
		return entityCase;
	}

	public BigInteger getNumber() {
		return number;
	}

	@Override
	public String toString() {
		// The default spelling is the masculine one.
		return maleValue;
	}

	public String toString(int sort) {
		switch (sort) {
		case MALE_SORT:
			return maleValue;
		case FEMALE_SORT:
			return femaleValue;
		}
		// Any sort value other than the two constants is rejected.
		throw new IllegalArgumentException();
	}
}
