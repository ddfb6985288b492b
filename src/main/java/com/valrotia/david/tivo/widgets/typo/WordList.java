package com.valrotia.david.tivo.widgets.typo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * The Word list class
 *
 */
public class WordList {

	//-------------------------------------------- Class Variables
	private static WordList instance = null;	//This class is a Singleton
	
	//-------------------------------------------- Instance Variables
	
	//Pointer to top word structure
	private WordStruct topStruct;

	//List of all words
	private ArrayList<String> list;

	//Whether to skip lines with spaces
	private boolean skipLinesWithSpaces = true;

	/** Get the WordList singleton */
	static synchronized public WordList getInstance() {
		// Lazily created under the class lock so only one instance is ever built.
		if(instance == null) {
			instance = new WordList();
		}
		return instance;
	}

	/** Private Constructor */
	private WordList() {
		// init leaves the list empty, so the lazy loadDefault checks in the getters still
		// fire after construction.
		init();
	}

	public boolean isSkipLinesWithSpaces() {
		return skipLinesWithSpaces;
	}

	public void setSkipLinesWithSpaces(boolean skipLinesWithSpaces) {
		this.skipLinesWithSpaces = skipLinesWithSpaces;
	}

	//Load the list with the contents of file f
	public void load(File f) throws IOException {
		load(new FileInputStream(f));
	}

	public void load(InputStream stream) throws IOException {

		if(topStruct == null) {
			init();
		}

		BufferedReader br = new BufferedReader(new InputStreamReader(stream));
		String line = br.readLine();
		while(line != null ) {
			// Blank lines are dropped, and lines containing a space too while skipLinesWithSpaces
			// is true; kept words are trimmed.
			if(line.trim().length() != 0 && !(skipLinesWithSpaces && line.indexOf(" ") > -1)) {
				//Add word to the list
				list.add(line.trim());
			}
			line = br.readLine();
		}

		//Now add words to the structure starting with smallest list index
		for(int i = 0; i < list.size(); i++ ) {
			// Every word in the list is re-added on each load, but addNextWord ignores indexes
			// already in a level's top 10, so earlier entries keep priority.
			topStruct.addNextWord(i);
		}
	}

	//Initialization method
	private void init() {
		topStruct = new WordStruct(0);
		list = new ArrayList<String>();
	}

	//return the list of suggestions
	public List<String> getSuggestions(String str) {

		if(list.isEmpty()) {
			loadDefault();
		}
		return topStruct.getSuggestion(str);
	}

	public List<Character> getSuggestionLetters(String str) {

		if(topStruct == null) {
			loadDefault();
		}

		List<String> lst = getSuggestions(str);
		return topStruct.getSuggestionLetters(str, lst);
	}

	//Get word at position p from list
	public String getWord(int p) {

		if(list.isEmpty()) {
			loadDefault();
		}
		return list.get(p);
	}

	//Add a word to the list
	public void addWord(String s) {
		list.add(s);
		// Added at the end, so the new word only becomes a suggestion where a level's top 10 still
		// has room or below full levels.
		topStruct.addNextWord(list.size()-1);
	}

	public int getWordCount() {

		if(list.isEmpty()) {
			loadDefault();
		}
		return list.size();
	}

	//This is a recursive structure, each instance of this class handles one character for lookup
	private static class WordStruct {

		//Index so far
		private int indexSoFar;

		//Size of the suggestion list
		private static int SUGGESTION_LIST_SIZE = 10;

		//Top 10 suggestions
		private int[] top10 = new int[SUGGESTION_LIST_SIZE];

		private int top10Length = 0;

		//Maps letter to the next level
		private HashMap<Character, WordStruct> mapNextLetter = null;

		WordStruct(int i) {
			indexSoFar=i;
		}

		//Adds a word to this level and passes it on to the next level
		//Does nothing if the same word is already in the top 10 of this level
		void addNextWord(int indexToAdd) {

			//First check if this is already added
			if(Arrays.asList(top10).contains(indexToAdd)) {
				return;
			}

			//First action to be taken is adding to top10
			boolean added = false;
			if(top10Length < SUGGESTION_LIST_SIZE) {
				boolean alreadyAdded = false;
				for(int i = 0; i < top10Length; i++) {
					// A level keeps only one index for identical word text.
					if(getWord(top10[i]).equals(getWord(indexToAdd))) {
						alreadyAdded = true;
						break;
					}
				}
				if(!alreadyAdded) {
					top10[top10Length] = indexToAdd;
					top10Length++;
					added = true;
					if(top10Length == 1) {
						//Since only one item, no need to move forward
						return;
					}
					else if(top10Length == 2) {
						//In this case, there is one item going from top10[0] to top10[1]
						String str = getWord(top10[0]);
						if(str.length() > indexSoFar) {
							mapAddNextWord(str.charAt(indexSoFar), top10[0], indexSoFar+1);
						}
					}
				}
			}

			//If we added to top10 or top10 is already full, add this to next level down
			if(added || top10Length == SUGGESTION_LIST_SIZE) {					
				String str = getWord(indexToAdd);
				// Words no longer than this depth stop here and are reachable only from this
				// level's top 10.
				if(str.length() > indexSoFar) {
					//Add all the rest
					//Add to next level or create level since it doesn't exist for this character
					mapAddNextWord(str.charAt(indexSoFar), indexToAdd, indexSoFar+1);
				}
			}
		}

		//Method to get the word from the word index 
		private String getWord(int indexToAdd) {
			// Words are read through the singleton, so this structure only works for the
			// instance's own list.
			return WordList.getInstance().getWord(indexToAdd);
		}

		//Adds a word to the level for the given character, creating that level if needed
		private void mapAddNextWord(Character charAt, int indexToAdd, int newIndexSoFar) {

			if(mapNextLetter == null) {
				mapNextLetter = new HashMap<Character, WordStruct>();
			}
			WordStruct wl = mapNextLetter.get(charAt); 
			if(wl == null) {
				wl = new WordStruct(newIndexSoFar);
				mapNextLetter.put(charAt, wl);
			}

			wl.addNextWord(indexToAdd);
		}

		List<String> getSuggestion(String str) {

			// An empty remainder means the prefix is fully matched, so this level's top 10 is the
			// answer.
			if(str.length() == 0) {
				//Return the top 10
				ArrayList<String> lst = new ArrayList<String>();
				for(int i = 0; i < top10Length; i++) {
					lst.add(getWord(top10[i]));
				}
				return lst;
			}
			else if(top10Length == 1) {
				String singleValue = getWord(top10[0]);
				//Assume that the rest is contained
				//Check if str exists at this point already
				if(singleValue.indexOf(str, indexSoFar) == indexSoFar) {
					//looks like str exists in this, return this
					ArrayList<String> lst = new ArrayList<String>();
					lst.add(singleValue);
					return lst;
				}
				else {
					return null;
				}
			}
			else {
				//There are more than 1 value
				
				//Check if the next level has a possibility
				if(mapNextLetter == null) {
					return null;
				}
				
				// Follows one character per level, e.g. "he" goes through the h child then the e
				// child.
				WordStruct wl = mapNextLetter.get(str.charAt(0)); 
				if(wl == null) {
					return null;
				}
				
				return wl.getSuggestion(str.substring(1));
			}
		}

		List<Character> getSuggestionLetters(String str, List<String> lst) {
			
			if(lst == null) {
				return null;
			}
			
			ArrayList<Character> resultAL = new ArrayList<Character>();
			Iterator<String> it = lst.iterator();
			while(it.hasNext()) {
				String nxt = it.next();
				// Only longer words give a next letter; each letter is listed once, in suggestion
				// order.
				if(nxt.length() > str.length()) {
					//Get the next letter and add
					char nextChar = nxt.substring(str.length()).charAt(0);
					if(!resultAL.contains(nextChar)) {
						resultAL.add(nextChar);
					}
				}
			}
			
			return resultAL;
		}
	}	

	public static void main(String[] args) throws IOException {
		WordList.getInstance().loadDefault();
		System.out.println(WordList.getInstance().getSuggestions("Dav"));
		System.out.println(WordList.getInstance().getSuggestions("Black"));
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
			// FREQ.TXT loads first and its words take suggestion slots first.
			URL url = WordList.class.getResource("FREQ.TXT");
			if(url != null) {
				load(url.openStream());
			}
			url = WordList.class.getResource("COMMON.TXT");
			if(url != null) {
				load(url.openStream());
			}
		} catch (IOException e) {
			System.err.println("WordList loading Defaults: " + e);
			e.printStackTrace();
		}
	}
}
