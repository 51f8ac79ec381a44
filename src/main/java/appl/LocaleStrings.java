/*
 * Holds every user-interface text as a public field that callers read directly, filled once by the
 * constructor from one of two language sets. Language code 1, the value detectLanguage chooses for
 * an "ru" locale, selects Russian; every other code selects English. Each set method assigns the
 * same fields, so any new text has to be added to both or it stays null in one language.
 */
package appl;

/**
 * Localized user interface strings.
 */
public final class LocaleStrings {

	public String continueLabel;
	public String selectBookLabel;
	public String optionsLabel;
	public String helpLabel;
	public String aboutLabel;
	public String exitMenuLabel;
	public String fontsLabel;
	public String encodingLabel;
	public String rotateLabel;
	public String folderLabel;
	public String languageLabel;
	public String defaultFolder;

	public String helpText;
	public String creditsText;

	public String quitLabel;
	public String startHint;
	public String gotoLabel;
	public String searchLabel;
	public String keysLabel;
	public String exitLabel;
	public String backLabel;
	public String noFilesText;
	public String okLabel;
	
	public String registrationTitle;
	public String unregisteredMessage;
	public String activationText;


	/**
	 * Constructs an instance.
	 * @param language 1 for Russian, any other value for English.
	 */
	public LocaleStrings(int language) { 	
		if (language == 1) {
			useRussian();
		} else {
			useEnglish();
		}
	}
	
	/**
	 * Assigns every field; helpText gives one key binding per line, separated by "\n".
	 */
	public final void useEnglish() {		
		continueLabel = "Continue";		
		selectBookLabel = "Select book";
		optionsLabel = "Options";
		helpLabel = "Help";
		aboutLabel = "About";		
		exitMenuLabel = "Exit";
		fontsLabel = "Fonts";
		encodingLabel = "Encoding";
		rotateLabel = "Text's rotate";
		folderLabel = "Folder";
		languageLabel = "Language";
		// The doubled backslash in the literal yields a single backslash in the folder name.
		defaultFolder = "phone:\\text";

		helpText = "* -fonts\n# -rotate\n0 -encoding\n8,Vol- -page down\n5 -clock\n1 -light";		
		creditsText = "\nwww.ebookapp.example\nsupport@ebookapp.example\n2005";
			
		quitLabel = "Exit";
		startHint = "To begin";
		gotoLabel = "Go to...";
		searchLabel = "Search";
		keysLabel = "Help";
		exitLabel = "Exit";
		backLabel = "Back";
		noFilesText = "No files";
		okLabel= "Ok";
		
		registrationTitle = "Registration";
		// The message ends with a line break, and activationText begins with one, so text placed
		// between them sits on its own line.
		unregisteredMessage = "Unregister copy.\nSend this number:\n";
		activationText = "\non email:\nsupport@ebookapp.example\nfor reception of a code\nof activation\nEnter the received code:\n";
	}
	
	/**
	 * Sets the same fields as useEnglish but in a different order; okLabel and creditsText match
	 * the English values.
	 */
	public final void useRussian() {	
		continueLabel = "Продолжить";
		selectBookLabel = "Выбрать книгу";
		optionsLabel = "Опции";
		helpLabel = "Справка";		
		aboutLabel = "О приложении";
		exitMenuLabel = "Выход";
		fontsLabel = "Шрифты";
		encodingLabel = "Кодировка";
		rotateLabel = "Поворот текста";
		folderLabel = "Выбор папки";
		languageLabel = "Язык";
		// As in English, the escaped backslash shows as one backslash.
		defaultFolder = "телефон:\\text";
		
		helpText = "* -шрифты\n# -поворот\n0 -кодировка\n8,Vol- -страница вниз\n5 -часы\n1 -подсветка";
		
		creditsText = "\nwww.ebookapp.example\nsupport@ebookapp.example\n2005";
	
		quitLabel = "Выход";
		startHint = "В начало книги";
		gotoLabel = "Перейти...";
		searchLabel = "Поиск";
		keysLabel = "Клавиши";
		exitLabel = "Выход";
		backLabel = "Назад";
		okLabel= "Ok";

		registrationTitle = "Регистрация";
		noFilesText = "Пустая папка";
			
		unregisteredMessage = "Незарегистрированная копия.\nОтправьте этот номер:\n";
		// Built from two literals joined with +, which the compiler merges into one constant
		// string.
		activationText = "\nна email:\nsupport@ebookapp.example\nдля получения кода\n" +
		"активации\nВведите полученный код:\n";


	}

}
