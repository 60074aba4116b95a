package by.peltelin.crypto.service.hl;

/**
 * The builder defaults to MAX. Levels go from no check, through a check without CRL, to a check
 * that fails when the CRL cannot be obtained.
 */
public enum HttpsSecurityLevel {
	/**
	 * Нет проверки доверенности удаленного ресурса.
	 */
	NONE,
	/**
	 * Минимальная проверка доверенности удаленного ресурса с отключенной CRL.
	 */
	MIN,
	
	/**
	 * Средний уровень проверки доверенности удаленного ресурса с включенной CRL, 
	 * при невозможности получить источник CRL.
	 */
	MID,
	
	/**
	 * Высокий уровень проверки доверенности удаленного ресурса с включенной CRL,
	 * при невозможности получить источник CRL проверка не проходит.
	 */
	MAX}
