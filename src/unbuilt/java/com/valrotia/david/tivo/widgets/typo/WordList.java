package com.valrotia.david.tivo.widgets.typo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Stores a list of words and also offers some functions for returning words based on a frequency matrix.
 *
 */
public class WordList {
	
	private static WordList instance = null;
	
	private ArrayList<String> list;
	private WordStruct topStruct;
	
	/**
	 * Get the only instance
	 * @return the instance
	 */
	public static synchronized WordList getInstance() {
	      if(instance == null) {
	         instance = new WordList();
	      }
	      return instance;
	}
	
	/**
	 * Private constructor, access through {@link #getInstance}
	 * 
	 */
	private WordList() {
	}
	
	private boolean skipLinesWithSpaces = true;
	/**
	 * Defaults to skipping lines with spaces in them
	 * @return true if skipping lines with <code>(" ") > -1</code> 
	 */
	public boolean isSkipLinesWithSpaces() {
		return skipLinesWithSpaces;
	}
		
	/**
	 * If set (default) lines with a space in them are not loaded
	 * @param skipLinesWithSpaces
	 */
	public void setSkipLinesWithSpaces(boolean skipLinesWithSpaces) {
		this.skipLinesWithSpaces = skipLinesWithSpaces;
	}
	
	/**
	 * Loads Words into the WordList (that will be adhered to skipLinesWithSpaces value first)
	 * if any list have already been added
	 * then the new list is added to the old
	 * New instances are NOT checked for words already there.
	 * @param file the File that contains the words,
	 * one of which should be on each line (separated by return carriage)
	 * @throws IOException passed on from IO
	 */
	public void load(File file) throws IOException {
		InputStream inputStream = new FileInputStream(file);
		
		load(inputStream);
	}
	
	/**
	 * Loads Words into the WordList (that will be adhered to skipLinesWithSpaces value first)
	 * if any list have already been added
	 * then the new list is added to the old
	 * New instances are NOT checked for words already there.
	 * @param inputStream the File that contains the words,
	 * one of which should be on each line (separated by return carriage)
	 * @throws IOException passed on from IO
	 */
	public void load(InputStream inputStream) throws IOException {
		
		if (topStruct == null) {
			init();
		}
		
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));		
		
		String line = reader.readLine();
		while (line != null) {
			if (0 != line.trim().length()){
				// When skipping is on, any line containing a space is dropped, even if the space
				// is only at an edge. The trimmed form is what gets stored.
				if (!skipLinesWithSpaces|| line.indexOf(" ")<=-1){
				list.add(line.trim());
				}
			}
			line = reader.readLine();
		}
		
		// Every word in the list is re-added on each load, including words from earlier loads.
		// Those earlier words are found already present in top10 and return early.
		for (int i = 0; i < list.size(); i++) {
			topStruct.addNextWord(i);
		}
	}
	
	
	/**
	 * Loads up the WordList object
	 */
	private void init(){
		topStruct = new WordStruct(0);
		list = new ArrayList<String>();
	}
	
	
	/**
	 * returns a list of words that most likely to be next in the word, given the
	 * current value specified
	 * @param currentValue the value to build on
	 * @return a list ot he best 10 words to follow
	 */
	public List<String> getSuggestions(String currentValue) {
		// The defaults load lazily on the first query. If neither resource is found, topStruct
		// remains null and the return call below throws.
		if (topStruct==null)
			loadDefault();
		
		return topStruct.getSuggestion(currentValue);
	}
	
	
	
	/**
	 * returns a list of characters that most likely to be next in the word, given the
	 * currentValue specified 
	 * @param currentValue the value to build on
	 * @return a list of the next letters of the top 10 words
	 */
	public List<Character> getSuggestionLetters(String currentValue) {
		if (topStruct==null)
			loadDefault();
		
		return topStruct.getSuggestionLetters(currentValue, getSuggestions(currentValue));
	}
		
	
	/**
	 * Gets the word at the specifed position
	 * @param position count position of the word
	 * @return the word at the specified pos
	 * @see #getWordCount
	 */
	public String getWord(int position) {
		if (topStruct==null)
			loadDefault();
		
		return list.get(position);
	}
	
	/**
	 * Add a word to the end of the list
	 * @param word
	 */
	public void addWord(String word){
		if (topStruct == null) {
			init();
		}
		list.add(word);
		// If nothing has been loaded yet, the list starts empty with this word.
		topStruct.addNextWord(list.size()-1);
	}
	
	/**
	 * Count of the number of words in the list
	 * @return count
	 */
	public int getWordCount() {
		if (topStruct==null)
			loadDefault();
		
		return list.size();
	}
	/**
	 * Keeps the 10 best lists of words given the word at this position using a 26^n matrix
	 *
	 */
	private static class WordStruct{
		
		private static int SUGGESTION_LIST_SIZE = 10;
		
		
		/**
		 * the position of this point
		 */
		private int indexSoFar;
		/**
		 * best suggested words
		 */
		private int[] top10;
		/**
		 * the use suggestions
		 */
		private int top10Length;
		/**
		 * MAp of n+1 WordStructs
		 */
		private HashMap<Character, WordStruct> mapNextLetter;
		
		/**
		 * Set up
		 * @param indexSoFar position
		 */
		WordStruct(int indexSoFar){
			
			this.top10 = new int[SUGGESTION_LIST_SIZE];
			this.top10Length = 0;
			this.mapNextLetter = null;
			this.indexSoFar = indexSoFar;
		}
		
		
		/**
		 * Adds a word index to this stack of WordBoxes
		 * @param indexOfCountWord word index
		 */
		void addNextWord(int indexOfCountWord) {
			
			// distinctly quicker check if the word's already in the top10
			for (int i=0; i<top10Length; i++) {
				if (top10[i]==indexOfCountWord) return;
			}
			
			if (top10Length<SUGGESTION_LIST_SIZE) {
				
					for (int i=0; i<top10Length; i++){
						// The same text under a different index only takes a slot if it appears
						// after the first ten words, so duplicate lines in a file are mostly
						// collapsed here.
						if (getWord(top10[i]).equals(getWord(indexOfCountWord)))//TODO: nb - i don't think we need this check
							return;
					}
				top10[top10Length] = indexOfCountWord;
				top10Length++;
				// A node holding a single word answers from top10 alone. Its child map is only
				// built when a second word arrives, and at that point the first word is pushed
				// down too.
				if (top10Length==1) {
					// if 1 then only store it in the top10, the map comes with the second word
					return;
				}else if (top10Length==2){
					// first time we're using our map
					String word = getWord(top10[0]);
					// A word that ends exactly at this depth stays in top10 only and gets no child
					// entry.
					if (word.length()>indexSoFar)
						mapAddNextWord(word.charAt(indexSoFar), top10[0], indexSoFar+1);
				}
			}
			
			// and add to the matrix
			String wordToAdd = getWord(indexOfCountWord);
			if (wordToAdd.length()>indexSoFar)
				mapAddNextWord(wordToAdd.charAt(indexSoFar), indexOfCountWord, indexSoFar+1);
		}
		/**
		 * gets the word from the list, also {@link WordList}
		 * @param indexOfCountWord
		 * @return the word
		 */
		private String getWord(int indexOfCountWord) {
			// Nodes read words back through the singleton, so a WordStruct is only valid for the
			// instance returned by getInstance.
			return WordList.getInstance().getWord(indexOfCountWord);
		}
		/**
		 * maps the word
		 * @param nextLetter & the index, it's position
		 * @param indexOfCountWord the index (to store this word at)
		 * @param indexSoFar this position
		 */
		private void mapAddNextWord(Character nextLetter, int indexOfCountWord, int indexSoFar){
			if (mapNextLetter==null)
				mapNextLetter = new HashMap<Character, WordList.WordStruct>();
			
			WordStruct struct = mapNextLetter.get(nextLetter);
			if (struct==null) {
				struct = new WordStruct(indexSoFar);
				mapNextLetter.put(nextLetter, struct);
			}
			struct.addNextWord(indexOfCountWord);
		}
		
		/**
		 * Get a suggested word, valid given the given String, thanks to nifty recursion
		 * @param currentString
		 * @return a word list (or null if there is none)
		 */		
		List<String> getSuggestion(String currentString) {
			if (currentString.length()==0) {
				// then just return the top 10 words
				
				ArrayList<String> list = new ArrayList<String>();
				for (int i=0; i<top10Length; i++)
					list.add(getWord(top10[i]));
				
				return list;
			}
			// otherwise
			if (top10Length==1) {
				
				String onlyWord = getWord(top10[0]);
				// In a single-word node, the remaining typed text is matched against the stored
				// word starting at this depth. For example, "hello" at depth 2 matches the
				// remaining input "llo" because indexOf("llo", 2) == 2.
				if (onlyWord.indexOf(currentString,indexSoFar)==indexSoFar){
					ArrayList<String> list = new ArrayList<String>();
					list.add(onlyWord);
					return list;
				}
				
				// A null here, or from a missing branch, means no suggestions. Callers must handle
				// null as well as an empty list.
				return null;
			}
			
			if (mapNextLetter==null) return null;
			
			WordStruct next = mapNextLetter.get(currentString.charAt(0));
			if (next==null) return null;
			
			// Each level consumes one typed character and moves one letter deeper. Lookup is
			// case-sensitive because keys are the raw chars.
			return next.getSuggestion(currentString.substring(1));
		}

		/**
		 * Get the next letter, valid given the given String, thanks to recursion
		 * @param currentString
		 * @param suggestions
		 * @return a Character list (or null if there is none)
		 */		
		List<Character> getSuggestionLetters(String currentString, List<String> suggestions) {
			if (suggestions==null) return null;
			
			ArrayList<Character> letters = new ArrayList<Character>();
			for (String verd: suggestions) {
				// Words no longer than the typed text add no letter. Letters keep the order of
				// first appearance in the suggestion list.
				if (verd.length()>currentString.length()){
					char letter = verd.substring(currentString.length()).charAt(0);
					if (!letters.contains(letter)) {
						letters.add(letter);
					}
				}
			}
			
			return letters;
		}
		

		
	}
	
	
	/* test */
	public static void main(String[] args) throws IOException {
		WordList.getInstance().loadDefault();
		System.out.println(WordList.getInstance().getSuggestions("Ann"));
		System.out.println(WordList.getInstance().getSuggestions("Brown"));
		System.out.println(WordList.getInstance().getSuggestions("the"));
		System.out.println(WordList.getInstance().getSuggestions("Hi"));
		System.out.println(WordList.getInstance().getSuggestionLetters("Hi"));
		System.out.println(WordList.getInstance().getSuggestions("he"));
		System.out.println(WordList.getInstance().getSuggestionLetters("he"));
		System.out.println(WordList.getInstance().getSuggestions("hel"));
		System.out.println(WordList.getInstance().getSuggestions("x"));
		System.out.println(WordList.getInstance().getSuggestions("Xe"));
		System.out.println(WordList.getInstance().getSuggestions("xy"));
		System.out.println(WordList.getInstance().getSuggestionLetters("xy"));
		System.out.println(WordList.getInstance().getSuggestions("z"));
		System.out.println(WordList.getInstance().getSuggestions(""));
	}


	private void loadDefault() {
		try {
			// The words from FREQ.TXT go in first, so they fill each node's ten slots before
			// COMMON.TXT does. A resource that is missing is skipped without any error.
			URL fileURL = WordList.class.getResource("FREQ.TXT");  
			if (fileURL != null){
				load(fileURL.openStream());
			}
			fileURL = WordList.class.getResource("COMMON.TXT");
			if (fileURL != null){
				load(fileURL.openStream());
			}
		} catch (IOException e) {
			System.err.println("WordList loading Defaults: " + e);
			e.printStackTrace();
		}
	}
}
