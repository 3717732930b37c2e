package lib3c.ui;

/**
 * Ids of the yes/no prompts whose answer can be remembered ("don't ask again").
 * The ordinal is part of the stored preference key (YesNo_Ask_<ordinal>), so new ids go at the
 * end and existing ones keep their place. PERMANENT prompts are never remembered and ROOT_REQUEST
 * is stored under its own fixed key.
 */
public enum lib3c_yes_no {
	PERMANENT,
	ROOT_REQUEST,
	/**
	 * RESET_YESNO is ordinal 2 and so is stored under YesNo_Ask_2; new ids go after it.
	 */
	RESET_YESNO,
}
