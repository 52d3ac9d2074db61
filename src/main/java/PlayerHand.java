/**
 * Computer-player decisions and hand scoring for a four-seat mahjong table. Each PlayerHand keeps
 * one seat's concealed tiles, declared groups, bonus tiles and discards as int tile ids, where id
 * >> 2 is the tile kind and kind / 9 is the suit (3 for honors). decideAction drives a turn:
 * evaluateClaim looks for kongs and wins, and otherwise analyzeHand chooses a target hand kind,
 * filterTiles narrows the discard candidates and pickTile picks one, with the result cached in
 * Cache. checkWinning and tryDecompose split a hand into groups and a pair, collectYaku turns the
 * groups into scoring ids through the static candidates and suppressed arrays, weights converts
 * those ids to fan, and updateScores applies the outcome to MahjongCanvas statics. The
 * special-hand flags, yaku flags, pung counters and discardIndex are static and shared by every
 * hand, so checkWinning has to run before collectYaku reads those flags, and each analysis
 * overwrites the previous hand's values.
 */
public class PlayerHand {
	/**
	 * Per-hand memo of the target kind, main suit and last analysis; chooseClaim and decideAction
	 * fill it lazily and read it back on later turns.
	 */
	public Cache cache;
	/**
	 * Each count is the number of leading valid entries in its array; the entries past it keep the
	 * -1 written by the constructor.
	 */
	public int[] counts; // hand size, group tile count, extra count, discard count
	/**
	 * analyzeHand, filterTiles and pickTile compare neighbouring entries, so their results only
	 * mean what they test for when the first counts[0] ids are sorted ascending, which also sorts
	 * them by kind.
	 */
	public int[] tiles; //starts at 0 index
	/**
	 * Tiles that share a number in row 0 form one group; splitGroups and collectYaku stop scanning
	 * at the first step that lands on a number of 0 or below, so every group after the first needs
	 * a positive number.
	 */
	public int[][] slots; // 1st row groups the tiles, 2nd row holds the tiles
	/**
	 * countBonusTiles reads these as ids from 34 * 4 upward, splitting them at 35 * 4 into two
	 * sets of four.
	 */
	public int[] extraTiles;
	/**
	 * Holds counts[3] discarded ids; findRepeatedTiles and countDiscards read them.
	 */
	public int[] discardHistory;
	public boolean isHuman = false;
	public int seat = -1;
	public int lastDraw = -1;
	public int lastClaim = -1;
	/**
	 * Read by updateScores as the self-drawn flag for the winner, both for collectYaku and for the
	 * point transfer.
	 */
	public boolean justDrew = false;
	/**
	 * Static, so one position is shared by all seats: it marks how much discard history
	 * countDiscards has already tallied.
	 */
	public static int discardIndex = 0;

	/**
	 * Indexed by yaku id (30 entries, ids 0 to 29); updateScores copies the entry for each scored
	 * id into MahjongCanvas.yakuNames.
	 */
	public static String[] labels = {"", "", "",
		"", "", "",
		"", "", "",
		"", "", "",
		"", "", "",
		"", "", "",
		"", "", "", "",
		"", "", "", "",
		"", "", "", ""
	};
	
	/**
	 * A suppressed id cannot be flagged afterwards and is left out by collectFlagged even if it
	 * was flagged earlier; resetFlags clears this array at the start of each collectYaku.
	 */
	public static boolean[] suppressed = {false, false, false,
								false, false, false,
								false, false, false,
								false, false, false,
								false, false, false,
								false, false, false,
								false, false, false, false,
								false, false, false, false,
								false, false, false, false
	};

	/**
	 * Ids flagged by flagYaku during the current collectYaku or countBonusTiles run.
	 */
	public static boolean[] candidates = {false, false, false,
			false, false, false,
			false, false, false,
			false, false, false,
			false, false, false,
			false, false, false,
			false, false, false, false,
			false, false, false, false,
			false, false, false, false
	};
	
	/**
	 * Fan value per yaku id. For ids 4, 5 and 9 updateScores multiplies the weight by dragonPungs,
	 * windPungs and seatFlowers, so two dragon pungs add 1 * 2 = 2 fan.
	 */
	public static int[] weights = {0, 1, 1,
			  			 1, 1, 1,
			  			 1, 1, 1,
			  			 1, 1, 2,
			  			 3, 3, 4,
			  			 4, 5, 6,
			  			 7, 7, 7,
			  			 10, 10, 10, 10,
			  			 10, 10, 10, 10,
						 1
};
	
	/**
	 * Set by tryDecompose when checkSpecialHand matches; callers pass these three flags into
	 * collectYaku right after checkWinning.
	 */
	public static boolean thirteenOrphans = false;
	public static boolean nineGates = false;
	public static boolean sevenPairs = false;
	
	/**
	 * Counted by collectYaku and cleared by resetFlags; seatFlowers is reset instead at the start
	 * of countBonusTiles.
	 */
	public static int dragonPungs = 0;
	public static int windPungs = 0;
	public static int seatFlowers = 0;
	
	
	/**
	 * Inner class, so each instance belongs to one PlayerHand; analysis holds the array returned
	 * by analyzeHand and scoresEnough is refreshed on every discard decision.
	 */
	public class Cache {
		private int[][] groups = null;
		/**
		 * Starts at 8 while mainSuit starts at -1, so the first chooseClaim still runs analyzeHand
		 * because of the suit test.
		 */
		private int mainKind = 8;
		private int mainSuit = -1;
		public boolean scoresEnough = false;
		/**
		 * Layout from analyzeHand: kind, honor pairs, pairs, four suit counts, bonus score, top
		 * numbered suit.
		 */
		public int[] analysis = null;
		
		public void setAnalysis(int[] info) {
			analysis = info;
		}
		
		public int[] getAnalysis() {
			return analysis;
		}
		
		public void setGroups(int[][] groups) {
			this.groups = groups;
		}
		
		public int[][] getGroups() {
			return groups;
		}
		
		public void setMainSuit(int mainSuit) {
			this.mainSuit = mainSuit;
		}
		
		public int getMainSuit() {
			return mainSuit;
		}
		
		public void setMainKind(int mainKind) {
			this.mainKind = mainKind;
		}
		
		public int getMainKind() {
			return mainKind;
		}
	}
	

	/**
	 * Every tile array starts filled with -1 and every count at 0, so -1 marks an empty entry
	 * throughout.
	 */
	public PlayerHand(int seat) {
		cache = new Cache();
		counts = new int[4];
		tiles = new int[14];
		// 18 columns fit four kongs of four tiles plus a pair.
		slots = new int[2][18];
		extraTiles = new int[8];
		discardHistory = new int[40];
		this.seat = seat;
		
		for (int i = 0; i < tiles.length; ++i) {
			tiles[i] = -1;
		}
		
		for (int i = 0; i < slots.length; ++i) {
			for (int j = 0; j < slots[i].length; ++j) {
				slots[i][j] = -1;
			}
		}		
		
		for (int i = 0; i < extraTiles.length; ++i) {
			extraTiles[i] = -1;
		}
		
		for (int i = 0; i < discardHistory.length; ++i) {
			discardHistory[i] = -1;
		}
		
		for (int i = 0; i < counts.length; ++i) {
			counts[i] = 0;
		}

	}
	
	/**
	 * Adds the first end entries, turns a zero sum into 10 and returns it modulo divisor; ids 4,
	 * 8, 12 with divisor 100 give 24, and all-zero entries with divisor 4 give 10 % 4 = 2. A
	 * divisor of 0 throws ArithmeticException.
	 */
	public static int sumModulo(int divisor, int[] source, int end) {
		int res = 0;
		
		for (int k = 0; k < end; ++k) {
			res += source[k];
		}
		
		if (res == 0) {
			res = 10;
		}
		
		return res % divisor;
	}
	
	/**
	 * Decides whether seat takes the claim offered at options[at], where each entry is a tile id
	 * or -1; returns at to accept or -1 to refuse. Index 0 is a winning claim, and the other
	 * indices are filtered by the cached main kind.
	 */
	public static int chooseClaim(int[] source, int hand_size, int[] options, int at, Deck deck, int seat) {	
		
		int need_keep = 0;
		int res = -1;
		
		int main_suit = deck.hands[seat].cache.getMainSuit();
		int main_kind = deck.hands[seat].cache.getMainKind();

		// Runs the hand analysis only when the cache has no kind or suit yet, storing kind, suit
		// and full result for later turns.
		if (main_suit == -1 || main_kind == -1) {
			int[] info = analyzeHand(MahjongCanvas.minFan, deck.hands[seat].tiles, deck.hands[seat].counts[0], deck.hands[seat].slots,
					deck.hands[seat].counts[1], deck.hands[seat].extraTiles, deck.hands[seat].counts[2], seat);
				deck.hands[seat].cache.setMainKind(info[0]);
				deck.hands[seat].cache.setMainSuit(info[8]);
				deck.hands[seat].cache.setAnalysis(info);
				main_suit = deck.hands[seat].cache.getMainSuit();
				main_kind = deck.hands[seat].cache.getMainKind();
		}
		
		// Only the option at index at is examined; any other entries of options are ignored.
		if (options[at] != -1) {
			++need_keep;
			res = at;
		}

		if (need_keep > 0) {

			// A win claim is re-verified on copies and accepted only when its fan reaches
			// MahjongCanvas.minFan.
			if (at == 0) {

				// a winning claim is only taken when the hand scores enough
				if (deck.hands[seat].cache.scoresEnough) {
				int score = 0;
				
				int k;
				
				// Copies are needed because checkWinning writes its decomposition into the slot
				// rows it is given; the guards keep the shorter arrays within bounds.
				int[][] sub_slots_o = new int[2][18];
				int[] sub_extras_o = new int[8];
				
				int[] sub_tiles_o = new int[14];
				
				int tile_count = deck.hands[seat].counts[0];
				int collection_node_count = deck.hands[seat].counts[1];
				int[][] hand_slots = deck.hands[seat].slots;
				int[] hand_extras = deck.hands[seat].extraTiles;
				int[] hand_tiles = deck.hands[seat].tiles;
				int extra_count = deck.hands[seat].counts[2];
				
				try {
					for (k = 0; k < sub_slots_o[0].length; ++k) {
						sub_slots_o[0][k] = hand_slots[0][k];
						sub_slots_o[1][k] = hand_slots[1][k];
						if (k < sub_extras_o.length) {
							sub_extras_o[k] = hand_extras[k];
						}
						
						if (k < sub_tiles_o.length) {
							sub_tiles_o[k] = hand_tiles[k];
						}
					}
					
					// checkWinning also sets the static special-hand flags that the next
					// collectYaku call reads.
					if (!checkWinning(sub_tiles_o, tile_count, sub_slots_o, collection_node_count)) {
						return -1;
					}

					// The seat wind is the active seat counted from the dealer, e.g. activeSlot 1
					// and dealerSeat 3 give (1 + 4 - 3) % 4 = 2; concealed is true when this hand
					// has no declared groups.
					int[] yaku = collectYaku(sub_slots_o, collection_node_count, sub_extras_o, extra_count, deck.discardCount, Deck.roundWind, (deck.activeSlot + 4 - Deck.dealerSeat) % 4, true, collection_node_count == 0, false, deck.kongStreak > 0, deck.wallPos < 0,
							deck.hands[0].counts[1] != 0 || deck.hands[1].counts[1] != 0 || deck.hands[2].counts[1] != 0 || deck.hands[3].counts[1] != 0, thirteenOrphans, nineGates, sevenPairs);	
					
					for (k = 0; k < yaku.length; ++k) {
						score += weights[yaku[k]];
					}
				} catch (Exception ex) {
					// no operation
				}
				
				// An exception above leaves score at whatever was summed so far, usually 0, so the
				// claim is refused unless minFan is 0 or below.
				if (score >= MahjongCanvas.minFan) {
					res = at;
				} else {
					res = -1;
				}
				
				} else {
					res = -1;
				}
			} else {
				
				// Non-winning claims: first count this hand's declared pungs and kongs per suit
				// from splitGroups.
				int pung_end, quad_end;

				// splitGroups returns the first tile id of each kong, pung, chow and pair in rows
				// 0 to 3, each ending at -1.
				int[][] counting_groups = splitGroups(deck.hands[seat].slots);
				int[] pung_suits = new int[4];
				int[] quad_suits = new int[4];
				int has_pungs = 0;
				int has_quads = 0;

				for (pung_end = 0; counting_groups[1][pung_end] > -1; ++pung_end) {
					pung_suits[(counting_groups[1][pung_end] >> 2) / 9] += 1;
				}
				if (pung_end > 0) {
					has_pungs = 1;
				}

				for (quad_end = 0; counting_groups[0][quad_end] > -1; ++quad_end) {
					quad_suits[(counting_groups[0][quad_end] >> 2) / 9] += 1;
				}
				if (quad_end > 0) {
					has_quads = 1;
				}
				

				// Kinds without a case keep res = at from above, so they accept the claim.
				switch (main_kind) {

				case 0:
					res = at;
					break;
					
				// Kind 2 with options 1 or 2 and no declared pung or kong refuses numbered tiles,
				// accepts kinds above 30, and accepts the rest when the hand scores enough or when
				// kind - 27 equals seat or the round wind; id 112 is kind 28, so 28 - 27 = 1 is
				// compared.
				case 2:
					if (at == 2 || at == 1) {
						if (has_pungs == 0 && has_quads == 0) {
							if ((options[at] >> 2) / 9 < 3) {
								res = -1;
							} else {
								if (options[at] >> 2 > 30) {
									res = at;
								} else {

									if (deck.hands[seat].cache.scoresEnough) {
										res = at;
									} else {
										if ((options[at] >> 2) - 27 == seat
												|| (options[at] >> 2) - 27 == Deck.roundWind) {
											res = at;
										} else {
											res = -1;
										}
									}
								}
							}
						} else {
							res = at;
						}
					} else {
						res = at;
					}
					break;

				// Kind 12 takes main-suit and honor tiles; other numbered tiles are refused, and
				// anything else is taken only when the cached analysis counts more than one pair.
				case 12:
					if ((options[at] >> 2) / 9 == main_suit || (options[at] >> 2) / 9 == 3) {
						res = at;
					} else {
						if ((options[at] >> 2) / 9 < 3) {
							res = -1;
						} else {
							if (deck.hands[seat].cache.getAnalysis()[2] > 1) {
							
								res = at;
							} else {
								res = -1;
							}
						}
					}
					break;
				// Kind 13 refuses options 3, 4 and 5 and accepts the others.
				case 13:
					if (at == 3 || at == 4 || at == 5) {
						res = -1;
					} else {
						res = at;
					}
					break;
				
				// Kind 17 takes main-suit tiles only; non-numbered tiles pass when the cached
				// analysis counts more than one pair.
				case 17:
					if ((options[at] >> 2) / 9 == main_suit) {
						res = at;
					} else {
						if ((options[at] >> 2) / 9 < 3) {
							res = -1;
						} else {
							if (deck.hands[seat].cache.getAnalysis()[2] > 1) {
							
								res = at;
							} else {
								res = -1;
							} 
						}
					}
					break;
				}
				
			}
		} else {
			res = -1;
		}
		
		return res;
	}
	
	/**
	 * Returns a discard index into tiles, 14 for a win, 15 + k for a concealed kong at index k, or
	 * 30 + k for adding tile k to a declared pung, following evaluateClaim.
	 */
	public static int decideAction(Deck deck, int seat, int min_score, int difficulty) {
		int res = -1;
		int k = 0;
		int choice = -1;
		int[][] res_table = null;
		int dealer = Deck.dealerSeat;
		int round = Deck.roundWind;
		// Wall positions grouped by four, e.g. wallPos 83 gives (143 - 83) >> 2 = 15; the value
		// gates the table refresh below.
		int wall = (143 - deck.wallPos) >> 2;
		
		int[] nums = deck.hands[seat].counts;
		int[] deals = deck.hands[seat].tiles;
		int sz = nums[0];
		int[][] slot_deals = deck.hands[seat].slots;
		int sl_sz = nums[1];
		int[] extra_deals = deck.hands[seat].extraTiles;
		int ex_sz = nums[2];
		
		choice = evaluateClaim(deck, min_score, deals, sz, slot_deals, sl_sz, extra_deals, ex_sz, seat, round, dealer);
		
		switch (choice) {
		case -1:
			// nothing to claim or win: pick a tile to discard
			if (deck.hands[seat].cache.getGroups() != null) {
				res_table = deck.hands[seat].cache.getGroups();
			}
			
			int[] results = deck.hands[seat].cache.getAnalysis();
			
			// The hand is reanalysed while wallPos exceeds (9 - difficulty) * 80 / 9, which is 53
			// at difficulty 3, or when nothing is cached yet.
			if (deck.wallPos > (9 - difficulty) * 80 / 9 || results == null) {
				results = analyzeHand(min_score, deals, sz, slot_deals, sl_sz, extra_deals, ex_sz, seat);
				deck.hands[seat].cache.setMainKind(results[0]);
				deck.hands[seat].cache.setMainSuit(results[8]);
				deck.hands[seat].cache.setAnalysis(results);
			}
			

			int[] filtered = filterTiles(difficulty, deals, sz, slot_deals, sl_sz, results);
			
			// With difficulty 3 the table is rebuilt when wall is a multiple of 7; at difficulty 9
			// the modulus is 1, so it happens on every call.
			if (wall % (9 - difficulty + 1) == 0) {
				res_table = emptyTable(difficulty, deck, seat);
				deck.hands[seat].cache.setGroups(res_table);
			} 
			
			// pickTile returns a tile id; the loop below turns it into the index of the first
			// entry holding that id.
			res = pickTile(deals, sz, filtered, res_table, results, seat, round, findRepeatedTiles(deck));
				
			for (k = 0; k < sz; ++k) {
				if (deals[k] == res) {
					res = k;
					break;
				}
			}
			
			// scoreHand with result -1 starts from 0; the flag it sets here decides later win
			// claims in chooseClaim.
			if (scoreHand(deck, extra_deals, ex_sz, seat, round, dealer, -1) >= min_score) {
				deck.hands[seat].cache.scoresEnough = true;
			} else {
				deck.hands[seat].cache.scoresEnough = false;
			}
			
			break;

		case 14:
			res = 14;
			break;
		default:
			res = choice;
		}
		
		return res;
	}
	
	/**
	 * Tried in this order: four copies of a main-suit or honor kind in hand give 15 + k, a held
	 * tile matching a declared pung gives 30 + k, a winning hand reaching min_score gives 14, and
	 * anything else gives -1.
	 */
	public static int evaluateClaim(Deck deck, int min_score, int[] deals, int sz, int[][] slot_deals, int sl_sz, int[] extra_deals, int ex_sz, int seat, int round, int dealer) {
		int i = 0;
		int j = 0;
		int k = 0;
		int[][] groups = null;
		
		if (sl_sz != 0) {
			groups = splitGroups(slot_deals);
		}
		
		for (k = 0; k < sz; ++k) {
			// Four copies of the tile's kind among the first sz held tiles.
			if (countTile(deals, (deals[k] >> 2), sz) >= 4) {
				if ((deals[k] >> 2) / 9 == deck.hands[seat].cache.getMainSuit() || (deals[k] >> 2) / 9 == 3) {
					return 15 + k;
				}
			}
			
			// An exception while reading the pung row skips the pung check for this tile only.
			try {
				if (sl_sz != 0) {
					for (j = 0; groups[1][j] > -1; ++j) {
						if (tileDistance(deals[k], groups[1][j]) == 0) {
							return 30 + k;
						}
					}
				}
			} catch (Exception ex) {
				// no operation
			}
		}
		
		// Copies keep checkWinning from writing its decomposition into the hand's own slots.
		int[][] check_slots = new int[2][18];
		System.arraycopy(slot_deals[0], 0, check_slots[0], 0, 18);
		System.arraycopy(slot_deals[1], 0, check_slots[1], 0, 18);
		if (checkWinning(deals, sz, check_slots, sl_sz)) {
				int[][] groups_o = new int[2][18];
				int[] extras_o = new int[8];
	
	
				// Builds a slot table with the declared groups first and then the held tiles, each
				// held tile getting its kind as group number, so runs of the same kind read as
				// pairs, pungs or kongs in collectYaku.
				for (k = 0, i = 0; k < groups_o[0].length; ++k) {
	
						if (k < sl_sz) {
							groups_o[0][k] = slot_deals[0][k];
							groups_o[1][k] = slot_deals[1][k];
						} else {
							if (i < sz) {
								groups_o[0][k] = deals[i] >> 2;
								groups_o[1][k] = deals[i];
								++i;
							} else {
								groups_o[0][k] = -1;
								groups_o[1][k] = -1;
							}
						}
						
						if (k < extras_o.length) {
							if (k < ex_sz) {
								extras_o[k] = extra_deals[k];
							} else {
								extras_o[k] = -1;
							}
						}
				}

				int[] yaku = collectYaku(groups_o, sl_sz, extras_o, ex_sz, deck.discardCount, Deck.roundWind, (deck.activeSlot + 4 - Deck.dealerSeat) % 4, true, sl_sz == 0, false, deck.kongStreak > 0, deck.wallPos < 0,
						deck.hands[0].counts[1] != 0 || deck.hands[1].counts[1] != 0 || deck.hands[2].counts[1] != 0 || deck.hands[3].counts[1] != 0, thirteenOrphans, nineGates, sevenPairs);	
				
				int score = 0;
				for (k = 0; k < yaku.length; ++k) {
					score += weights[yaku[k]];
				}	
				
				if (score >= min_score) {
					return 14;
				}
		}
		return -1;
	}
	
	/**
	 * Rough fan estimate used to set scoresEnough: base 1 + result, plus bonus tiles, one-suit
	 * bonuses from weights[17] or weights[12], and all-sequence or all-triplet bonuses.
	 */
	public static int scoreHand(Deck deck, int[] extra_deals, int ex_sz, int seat, int round, int dealer, int result) {
		int i = 0;
		
		int score = 1 + result;
		
		int[] deals = deck.hands[seat].tiles;
		int sz = deck.hands[seat].counts[0];
		int[][] slot_deals = deck.hands[seat].slots;
		int sl_sz = deck.hands[seat].counts[1];
		int[][] groups = null;
		
		int open_pungs = 0;
		
		// countBonusTiles adds 1 when there are no bonus tiles and also flags bonus yaku and
		// resets seatFlowers as a side effect.
		score += countBonusTiles(extra_deals, ex_sz, seat);
		
		int[] suits = {0, 0, 0, 0};
		int open_chows = 0;
		

		int head = -1;
		
		for (i = 0; i < sz; ++i) {
			suits[(deals[i] >> 2) / 9] += 1;
		}
		
		for (i = 0; i < sl_sz; ++i) {
			suits[(slot_deals[1][i] >> 2) / 9] += 1;
		}
		
		// Fourteen tiles of one numbered suit add weights[17] (6); one numbered suit plus honors
		// adds weights[12] (3) instead.
		if (suits[0] == 14 || suits[1] == 14 || suits[2] == 14) {
			score += weights[17];
		}  else {
			if (suits[0] + suits[3] == 14 || suits[1] + suits[3] == 14 || suits[2] + suits[3] == 14) {
				score += weights[12];
			} 
		}
		
		groups = splitGroups(slot_deals);
		
		// Counting loops with empty bodies: each walks a splitGroups row until its -1 end marker.
		for (i = 0; groups[2][i] > -1; ++i, ++open_chows);
		for (i = 0; groups[1][i] > -1; ++i, ++open_pungs);
		for (i = 0; groups[0][i] > -1; ++i, ++open_pungs);
		
		int[] pairs = null;
		int found = 0;
		
		// Start indices of each distinct pair kind in the held tiles, padded with -1.
		pairs = findPairIndices(deals, sz);
		
		if (open_pungs == 0) {
			int j = 0;
			
			for (j = 0; j < pairs.length && found == 0 && pairs[j] >= 0; ++j) {
			
				int[] pt = null;
				int[] rest = null;
				
				// Without declared pungs or kongs, each pair is tried as the eye and the remaining
				// sz - 2 tiles must split into runs of three.
				pt = removeTwoAt(deals, pairs[j], sz);
				rest = new int[sz - 2];
				
				for (i = 0, head = 0; i < pt.length; ++i) {
					if (pt[i] != -1 && head < rest.length) {
						rest[head] = pt[i];
						++head;
					}
				}
				
				if (isSequenceHand(rest)) {
					found = 1;
					score += weights[2];
				}
				
			}
		} else {
			// With declared pungs or kongs but no chows, each pair is tried and the hand must
			// split into triplets for weights[13].
			if (open_chows == 0) {
				int j = 0;
				for (j = 0; j < pairs.length && found == 0 && pairs[j] >= 0; ++j) {
				
					int[] pt = null, rest = null;
				
					pt = removeTwoAt(deals, pairs[j], sz);
					rest = new int[pt.length - 6];
					
					for (i = 0, head = 0; i < pt.length; ++i) {
						if (pt[i] != -1 && head < rest.length) {
							rest[head] = pt[i];
							++head;
						}
					}
					
					if (isTripletHand(pt)) {
						found = 1;
						score += weights[13];
					}
				
				}
			}
		}
		
		return score;
	}	
	
	/**
	 * True for ids 0-3, 32-39, 68-75 and 104-107, i.e. kinds 0, 8, 9, 17, 18 and 26, the first and
	 * last kind of each numbered suit.
	 */
	private static boolean isTerminal(int tile) {
		
		if (0 <= tile && tile < 4 || 32 <= tile && tile < 40 || 68 <= tile && tile < 76 || 104 <= tile && tile < 108) {
			return true;
		} else {
			return false;
		}
	}
	
	
	/**
	 * fan is capped at 10 and paid as a power of two: 2^(fan+1) when self-drawn or for the
	 * discarder, otherwise 2^fan; fan 3 costs the discarder 16 and the others 8. A negative fan
	 * indexes outside SCORE_TABLE and throws.
	 */
	public static int fanToPoints(int fan, boolean self_drawn, boolean discarder) throws Exception {	
		
		int result = 0;
		int[] SCORE_TABLE = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
		
		if (fan > 10) {
			fan = 10;
		}
		
		if (self_drawn) {
 			return powerOfTwo(SCORE_TABLE[fan] + 1);
		} else {
			if (discarder) {
				result = powerOfTwo(SCORE_TABLE[fan] + 1);
			} else {
				result = powerOfTwo(SCORE_TABLE[fan]);
			}
			return result;
		}
	}
	
	
	/**
	 * Recursive, one level per unit of exp, and expects exp >= 0; power(2, 3) multiplies up 1, 2,
	 * 4, 8.
	 */
	public static int power(int n, int exp) throws Exception {
		if (exp == 0) {
			return 1;
		}
		
		int x = power(n, exp - 1);
		
		x = x * n;

		return x;
	}
	
	/**
	 * Returns null; decideAction stores it in the cache, which leads pickTile into its null-table
	 * branch.
	 */
	public static int[][] emptyTable(int difficulty, Deck deck, int me) {
		
		int[][] res = new int[3][20];
		for (int i = 0; i < res.length; ++i) {
			for (int j = 0; j < res[i].length; ++j) {
				res[i][j] = -1;
			}
		}
		return null;
	}
	
	/**
	 * Marks the kinds whose visible copies, counted over all four seats' declared groups and then
	 * their discards, reach four while the discards are being read; three copies in groups plus
	 * one discard mark the kind, four copies in groups alone do not. Discard ids of kind 34 or
	 * above are skipped.
	 */
	public static boolean[] findRepeatedTiles(Deck deck) {
		int i = 0, j = 0;
		
		int[] seen = new int[34];
		boolean[] res = new boolean[34];
		
		for (i = 0; i < seen.length; ++i) {
			seen[i] = 0;
			res[i] = false;
		}
		
		for (i = 0; i < 4; ++i) {
			int[] group_tiles = deck.hands[i].slots[1];
			int group_size = deck.hands[i].counts[1];
			
			for (j = 0; j < group_size; ++j) {
				seen[group_tiles[j] >> 2] += 1;
			}
			
			int[] discards = deck.hands[i].discardHistory;
			int discard_count = deck.hands[i].counts[3];
			
			for (j = 0; j < discard_count; ++j) {
				int kind = discards[j] >> 2;
				if (kind < res.length) {
					seen[kind] += 1;
					if (seen[kind] >= 4) {
						res[kind] = true;
					}
				}
			}
		}
		
		return res;
	}
	
	/**
	 * Returns a tile id to discard. With candidates from filterTiles it prefers an exhausted kind,
	 * then a lone candidate, then one that is neither this seat's wind nor the round wind; with no
	 * candidates it searches the whole hand by target kind, and in the end falls back to an index
	 * derived from the tile sum.
	 */
	public static int pickTile(int[] deals, int sz, int[] source, int[][] res_table, int[] results, int seat, int round, boolean[] exhausted) {
		
		int choice = -1;
		int round_wind = 27 + round;
		int hand_type = results[0];
		int main_suit = results[8];
		int count = 0;
		
		if (source != null) {
			count = source.length;
		}
		
		if (res_table == null) {
			if (count > 0) {
				// tiles whose copies are all visible are safe to throw
				for (int k = 0; k < count; ++k) {
					if (exhausted[source[k] >> 2]) {
						choice = source[k];
					}
				}
				
				// Scans from the end for a candidate whose kind differs from its left neighbour,
				// skipping dragons (kinds 31 and up), 27 + seat and the round wind, and jumping
				// over pairs and triples of one kind.
				for (int k = count - 1; k >= 0 && choice == -1; --k) {
					if (k - 1 >= 0) {
						if (source[k] >> 2 < 31 && 27 + seat != source[k] >> 2 && round_wind != source[k] >> 2) {
							if (tileDistance(source[k], source[k - 1]) != 0) {
								choice = source[k];
								break;
							}
							if (k - 2 >= 0) {
								if (tileDistance(source[k], source[k - 2]) == 0) {
									k -= 2;
								} else {
									--k;
								}
							} else {
								--k;
							}
						}
					} else if (k + 1 < count) {
						if (tileDistance(source[k], source[k + 1]) > 0) {
							choice = source[k];
							break;
						}
					} else {
						choice = source[k];
					}
				}
				
				if (choice == -1) {
					for (int k = count - 1; k >= 0; --k) {
						if (27 + seat != source[k] >> 2 && round_wind != source[k] >> 2) {
							choice = source[k];
							break;
						}
					}
				}
				
				if (choice == -1) {
					choice = source[count - 1];
				}
			} else {
				// No candidates: the hand itself is searched according to the target kind from the
				// analysis.
				switch (hand_type) {
				case 0:
				case 2:
					if (choice == -1) {
						// From the end, pairs and three-kind runs of numbered tiles are stepped
						// over and the first honor that is neither 27 + seat nor the round wind is
						// taken.
						for (int k = sz - 1; k > 0; --k) {
							if (tileDistance(deals[k], deals[k - 1]) == 0) {
								--k;
							} else if (k - 2 >= 0 && deals[k] >> 2 < 27 && tileDistance(deals[k], deals[k - 1]) == 1
									&& tileDistance(deals[k], deals[k - 2]) == 2) {
								k -= 2;
							} else if (27 + seat != deals[k] >> 2 && round_wind != deals[k] >> 2 && deals[k] >> 2 >= 27) {
								choice = deals[k];
								break;
							}
						}
					}
					
					if (choice == -1) {
						// Otherwise take the first tile that does not start a run of three
						// consecutive kinds.
						for (int k = 0; k < sz; ++k) {
							if (k + 2 < sz && (tileDistance(deals[k + 1], deals[k]) != 1 || tileDistance(deals[k + 2], deals[k + 1]) != 1)) {
								choice = deals[k];
								break;
							}
						}
					}
					break;
					
				case 12:
					if (choice == -1) {
						// From the end, pairs and runs are stepped over and the first honor or
						// tile not adjacent to its left neighbour is taken.
						for (int k = sz - 1; k > 0; --k) {
							if (tileDistance(deals[k], deals[k - 1]) == 0) {
								--k;
							} else if (k + 1 >= sz || tileDistance(deals[k], deals[k + 1]) != 0) {
								if (k - 2 >= 0) {
									if (deals[k] >> 2 < 27 && tileDistance(deals[k], deals[k - 1]) == 1 && tileDistance(deals[k], deals[k - 2]) == 2) {
										k -= 2;
									} else {
										if (deals[k] >> 2 >= 27 || tileDistance(deals[k], deals[k - 1]) != 1) {
											choice = deals[k];
											break;
										}
										--k;
									}
								} else {
									if (k - 1 < 0) {
										choice = deals[k];
										break;
									}
									if (deals[k] >> 2 < 27 && tileDistance(deals[k], deals[k - 1]) == 1) {
										--k;
									}
								}
							}
						}
					}
					
					if (choice == -1) {
						for (int k = sz - 1; k > 0; --k) {
							if (tileDistance(deals[k], deals[k - 1]) == 0) {
								--k;
							} else if (k - 2 >= 0 && deals[k] >> 2 < 27 && tileDistance(deals[k], deals[k - 1]) == 1
									&& tileDistance(deals[k], deals[k - 2]) == 2) {
								k -= 2;
							} else if (27 + seat != deals[k] >> 2 && round_wind != deals[k] >> 2 && deals[k] >> 2 >= 27) {
								choice = deals[k];
								break;
							}
						}
					}
					break;
					
				case 13:
					// Kind 13 first discards the highest unpaired tile below kind 31 that is
					// neither 27 + seat nor the round wind.
					for (int k = sz - 1; k > 0; --k) {
						if (tileDistance(deals[k], deals[k - 1]) == 0) {
							--k;
						} else if (deals[k] >> 2 < 31 && 27 + seat != deals[k] >> 2 && round_wind != deals[k] >> 2) {
							choice = deals[k];
							break;
						}
					}
					
					if (choice == -1) {
						// Then pairs of the main suit, dragons and 27 + seat are kept and the
						// first other tile is taken, with a paired round wind also kept.
						for (int k = sz - 1; k > 0; --k) {
							if ((deals[k] >> 2) / 9 == main_suit && tileDistance(deals[k], deals[k - 1]) == 0) {
								--k;
							} else if (deals[k] >> 2 >= 31 && tileDistance(deals[k], deals[k - 1]) == 0) {
								--k;
							} else if (27 + seat == deals[k] >> 2 && tileDistance(deals[k], deals[k - 1]) == 0) {
								--k;
							} else {
								if (round_wind != deals[k] >> 2 || tileDistance(deals[k], deals[k - 1]) != 0) {
									choice = deals[k];
									break;
								}
								--k;
							}
						}
					}
					break;
					
				case 17:
					// Kind 17 first discards the highest numbered tile outside the main suit.
					for (int k = sz - 1; k >= 0; --k) {
						if ((deals[k] >> 2) / 9 != main_suit && deals[k] >> 2 < 27) {
							choice = deals[k];
							break;
						}
					}
					
					if (choice == -1) {
						// No break here, so of the tiles meeting the test the lowest-indexed one
						// ends as the choice.
						for (int k = sz - 1; k >= 0; --k) {
							if (k - 1 >= 0) {
								if (deals[k] >> 2 >= 27 && tileDistance(deals[k], deals[k - 1]) == 0) {
									--k;
								} else if (k + 1 < sz) {
									if (deals[k] >> 2 < 27 || tileDistance(deals[k], deals[k + 1]) != 0) {
										choice = deals[k];
									}
								} else {
									choice = deals[k];
								}
							}
						}
					}
					
					if (choice == -1) {
						// Last, step over pairs and adjacent numbered kinds and take the first
						// tile that is not the top of a three-kind run.
						for (int k = sz - 1; k > 0; --k) {
							if (tileDistance(deals[k], deals[k - 1]) == 0) {
								--k;
							} else if (k - 1 >= 0 && deals[k] >> 2 < 27 && tileDistance(deals[k], deals[k - 1]) == 1) {
								--k;
							} else {
								if (k - 2 < 0) {
									choice = deals[k];
									break;
								}
								if (deals[k] >> 2 >= 27 || tileDistance(deals[k], deals[k - 1]) != 1 || tileDistance(deals[k], deals[k - 2]) != 2) {
									choice = deals[k];
									break;
								}
								k -= 2;
							}
						}
					}
					break;
					
				default:
					choice = deals.length - 1;
					break;
				}
			}
		}
		
		if (choice == -1) {
			// Index is the sum of the held ids modulo sz, e.g. sum 500 with sz 13 gives deals[6];
			// sz 0 throws ArithmeticException.
			choice = deals[sumModulo(sz, deals, sz)];
		}

		return choice;
	}
	
	/**
	 * Tallies, for the active seat only, its discards after discardIndex: each discard of an
	 * exhausted kind adds to loseCount and each discard equal to 40 * 4 + 2 * 4 (168) adds to
	 * winCount. Any exception ends the tally without changes after that point.
	 */
	public static void countDiscards(Deck deck, int seat) {
		try {
			if (deck.activeSlot != seat) {
				return;
			} else {
				if (discardIndex >= deck.hands[seat].counts[3]) {
					return;
				}
			}
		
			int i;
			
			boolean[] exhausted = findRepeatedTiles(deck);
			
			for (i = discardIndex; i < deck.hands[seat].counts[3]; ++i) {
				
				int kind = deck.hands[seat].discardHistory[i] >> 2;
				
				if (kind < exhausted.length) {
					if (exhausted[kind]) {
						MahjongCanvas.loseCount += 1;
					}
				} 
				
				if (deck.hands[seat].discardHistory[i] == 40 * 4 + 2 * 4) {
					MahjongCanvas.winCount += 1;
				}

				// Advancing the shared index keeps each discard from being counted twice on later
				// calls.
				++discardIndex;
			}
		
		} catch (Exception ex) {
			// no operation
		}
	}
	
	/**
	 * Returns, in ascending order, every id that is flagged and not suppressed; candidates at 2
	 * and 13 with 2 suppressed give {13}.
	 */
	public static int[] collectFlagged() {
		int[] flagged = new int[suppressed.length];
		int k = 0;
		int count = 0;
		
		for (k = 0; k < suppressed.length; ++k) {
				if (!suppressed[k] && candidates[k]) {
					flagged[count++] = k;
			}
		}
		
		int[] res = new int[count];
		System.arraycopy(flagged, 0, res, 0, count);
		
		return res;
	}
	
	
 	/**
 	 * Settles a finished hand: saves the previous stats, totals the winner's fan, sets
 	 * handOutcome, computes stat gains, moves points between seats, decides the match result and
 	 * clamps the four stats to 0..30. Any exception is printed and skips every step after the one
 	 * that threw.
 	 */
 	public static void updateScores(Deck deck, int seat) {
 		
 		MahjongCanvas.previousScore = MahjongCanvas.fame;
 		MahjongCanvas.previousLevel = MahjongCanvas.playerLevel;
 		
 		MahjongCanvas.previousNextLevel = MahjongCanvas.levelExp;
 		MahjongCanvas.previousExp = MahjongCanvas.experience;
 		
 		MahjongCanvas.previousAttack = MahjongCanvas.attack;
 		MahjongCanvas.previousDefense = MahjongCanvas.defense;
 		MahjongCanvas.previousSpeed = MahjongCanvas.speed;
 		MahjongCanvas.previousLuck = MahjongCanvas.luck;
 		
 		try {
			int open_count = 0;
 			boolean self_drawn = false;
 			PlayerHand hand = null;
 		
 			MahjongCanvas.fanTotal = 0;
	 		// Only a won hand with a winner seat is scored; otherwise fanTotal stays 0 and hand
	 		// stays null.
	 		if (MahjongCanvas.handWon && deck.winner >= 0) {
	 			MahjongCanvas.winnerFound = true;
				hand = deck.hands[deck.winner];
				MahjongCanvas.yakuIds = collectYaku(hand.slots, hand.counts[1], hand.extraTiles, hand.counts[2], deck.discardCount, Deck.roundWind, (deck.winner + 4 - Deck.dealerSeat) % 4, hand.justDrew, hand.counts[0] >= 13, false, deck.kongStreak > 0, deck.wallPos < 0,
						(deck.hands[0].counts[1] != 0 && deck.hands[0].counts[1] != 14) || (deck.hands[1].counts[1] != 0 && deck.hands[1].counts[1] != 14) || (deck.hands[2].counts[1] != 0 && deck.hands[2].counts[1] != 14) || (deck.hands[3].counts[1] != 0 && deck.hands[3].counts[1] != 14), thirteenOrphans, nineGates, sevenPairs);
	 			MahjongCanvas.yakuNames = new String[MahjongCanvas.yakuIds.length];
	 			
	 			// Ids 4, 5 and 9 scale their weight by the counters collectYaku and
	 			// countBonusTiles left in the statics; any other id adds its weight once.
	 			for (int k = 0; k < MahjongCanvas.yakuIds.length; ++k) {
	 				if (MahjongCanvas.yakuIds[k] == 4) {
	 					MahjongCanvas.fanTotal += weights[MahjongCanvas.yakuIds[k]] * dragonPungs;
	 				} else if (MahjongCanvas.yakuIds[k] == 5) {
	 					MahjongCanvas.fanTotal += weights[MahjongCanvas.yakuIds[k]] * windPungs;
	 				} else if (MahjongCanvas.yakuIds[k] == 9) {
	 					MahjongCanvas.fanTotal += weights[MahjongCanvas.yakuIds[k]] * seatFlowers;
	 				} else {
	 					MahjongCanvas.fanTotal += weights[MahjongCanvas.yakuIds[k]];
	 				}
	 				
	 				MahjongCanvas.yakuNames [k] = labels[MahjongCanvas.yakuIds[k]];

	 			}
	 			
	 			open_count = hand.counts[1];
		 		self_drawn = hand.justDrew;
	 		}
	 		
	 		// Caps the fan so it can index MahjongCanvas.numerals.
	 		if (MahjongCanvas.fanTotal >= MahjongCanvas.numerals.length) {
	 			MahjongCanvas.fanTotal = MahjongCanvas.numerals.length - 1;
	 		}
	 		
 			// A win below minFan is marked -10 when another seat won and -20 when this seat won;
 			// yakuNames then gets one extra empty entry at its end.
 			if (MahjongCanvas.fanTotal < MahjongCanvas.minFan && MahjongCanvas.handWon) {
 				if (deck.winner != seat) {
	 				MahjongCanvas.handOutcome = -10;
	 			} else {
	 				MahjongCanvas.handOutcome = -20;
	 			}
	 			
	 			int k = 0;
	 			String[] names = new String[MahjongCanvas.yakuIds.length + 1];
	 			for (k = 0; k < MahjongCanvas.yakuIds.length; ++k) {
	 				names[k] = MahjongCanvas.yakuNames[k];
	 			}
	 			
	 			names[k] = "";
	 			
	 			
	 			MahjongCanvas.yakuNames = new String[names.length];
	 			for (k = 0; k < names.length; ++k) {
	 				MahjongCanvas.yakuNames[k] = names[k];
	 			}
	 		}
	 		
	 		if (MahjongCanvas.lastTurnSeat == Deck.localSeat && MahjongCanvas.handWon) {
	 			MahjongCanvas.fightCount += 1;
	 		} else if (MahjongCanvas.handWon) {
	 			MahjongCanvas.fightCount -= 1;
	 		}
	 		
 			MahjongCanvas.attackGain = 0;
	 		MahjongCanvas.defenseGain = 0;
	 		MahjongCanvas.speedGain = 0;
	 		MahjongCanvas.luckGain = 0;
	 		
	 		// Taken when this seat won with enough fan, or when another seat won below minFan
	 		// (-10); the -10 case only adds luck.
	 		if ((deck.winner == seat && MahjongCanvas.handWon && MahjongCanvas.handOutcome != -20 ||
	 					(deck.winner != seat && MahjongCanvas.handWon && MahjongCanvas.handOutcome == -10)) && deck.winner >= 0) {
	 			
 				// Attack rises by the win streak minus attack / 10 when that difference is above
 				// 1.
 				if ((MahjongCanvas.winStreak - MahjongCanvas.attack / 10) > 1) {
 					MahjongCanvas.attackGain += MahjongCanvas.winStreak - MahjongCanvas.attack / 10;
 				}
	 			
 				// Luck rises by 3 - luck / 10 for a concealed or special hand, a win on the last
 				// wall tile and a self-draw, each separately.
 				if ((open_count == 0 || thirteenOrphans || nineGates || sevenPairs)) {
 					MahjongCanvas.luckGain += 3 - MahjongCanvas.luck / 10;
 				}	 			
	 			
	 			if (deck.wallPos == -1) {
	 				MahjongCanvas.luckGain += 3 - MahjongCanvas.luck / 10;
	 			}
	 			
	 			if (hand.justDrew) {
	 				MahjongCanvas.luckGain += 3 - MahjongCanvas.luck / 10;
	 			}

	 			if (MahjongCanvas.handOutcome == -10) {
	 				MahjongCanvas.luckGain += 3 - MahjongCanvas.luck / 10;
	 			} else {

	 				
	 				// E.g. fanTotal 6 and attack 12 give 1 + 3 - 1 = 3; a negative result is
	 				// raised to 0.
	 				MahjongCanvas.attackGain += 1 + MahjongCanvas.fanTotal / 2 - MahjongCanvas.attack / 10;
	 				if (MahjongCanvas.attackGain < 0) {
	 					MahjongCanvas.attackGain = 0;
	 				}
	 				// E.g. wallPos 80 and speed 20 give 5 - 2 = 3.
	 				MahjongCanvas.speedGain += (deck.wallPos / 16 - MahjongCanvas.speed / 10);
	 				MahjongCanvas.defenseGain += MahjongCanvas.loseCount + MahjongCanvas.speedGain / 2 - MahjongCanvas.defense / 10;
	 				if (MahjongCanvas.defenseGain < 0) {
	 					MahjongCanvas.defenseGain = 0;
	 				}
	 				MahjongCanvas.loseStreak = 0;
	 				MahjongCanvas.winStreak += 1;
	 				
	 				MahjongCanvas.handOutcome = 1;

	 			}
	 		} else {
	 			
	 			if (MahjongCanvas.handWon) {
	 				
					// The seat whose discard gave the win loses fanTotal / 3 defense and luck.
					if (MahjongCanvas.lastTurnSeat == seat && !self_drawn) {
						MahjongCanvas.defenseGain -= MahjongCanvas.fanTotal / 3;
						MahjongCanvas.luckGain -= MahjongCanvas.fanTotal / 3;
					}
	 				
		 			// A -20 outcome costs attack, luck and defense alike, each 1 plus a tenth of
		 			// the stat.
		 			if (MahjongCanvas.handOutcome == -20) {
		 				MahjongCanvas.attackGain -= 1 + MahjongCanvas.attack / 10;
		 				MahjongCanvas.luckGain -= 1 + MahjongCanvas.luck / 10;
		 				MahjongCanvas.defenseGain -= 1 + MahjongCanvas.defense / 10;
		 				MahjongCanvas.speedGain += (deck.wallPos / 16 - MahjongCanvas.speed / 10);
		 			} else {
		 				MahjongCanvas.winStreak = 0;
		 				MahjongCanvas.loseStreak += 1;
		 				
		 				MahjongCanvas.handOutcome = 2;

		 				if (deck.wallPos == -1) {
			 				MahjongCanvas.luckGain -= MahjongCanvas.fanTotal / 2;
			 			}
		 				// Applies while wallPos is below 55; e.g. wallPos 5 and speed 15 cost 4 +
		 				// 1 = 5 speed.
		 				if (45 + 10 > deck.wallPos) {
		 					MahjongCanvas.speedGain -= ((45 - deck.wallPos) / 10 + MahjongCanvas.speed / 15);
		 				}

		 				MahjongCanvas.defenseGain += MahjongCanvas.loseCount - MahjongCanvas.winCount - (MahjongCanvas.defense + 10) / 30;
		 			}
	 			} else {
	 				// No winner: outcome 0, which also skips the point transfer below.
	 				MahjongCanvas.handOutcome = 0;
	 				MahjongCanvas.loseStreak = 0;
	 				MahjongCanvas.speedGain -= 1 + MahjongCanvas.speed / 10;
	 				MahjongCanvas.defenseGain += 3 - MahjongCanvas.defense / 10;

	 			}
	 			
	 			if (MahjongCanvas.loseStreak > 1) {
	 				MahjongCanvas.attackGain -= 1;
	 				MahjongCanvas.luckGain -= 1;
	 			}
	 		}
 			
 			// Only the defense gain is limited, to the range -5..5.
 			if (MahjongCanvas.defenseGain > 5) {
 				MahjongCanvas.defenseGain = 5;
 			} else {
 				if (MahjongCanvas.defenseGain < -5) {
 					MahjongCanvas.defenseGain = -5;
 				}
 			}
 			
 			if (MahjongCanvas.handOutcome != 0) {
 			int sum_win = 0;
 			int points = 0;
 			
 			int max = (deck.winner + 1) % 4;
 			// Visits the three other seats in order after the winner. Outcomes -10 and -20 reverse
 			// the flow: the winner pays 10-fan points to every seat when self-drawn, or only to
 			// the discarder. Otherwise each seat pays fanToPoints, e.g. 3 fan from a discard: 16
 			// from the discarder, 8 from each other seat, 32 to the winner.
 			for (int k = (deck.winner + 1) % 4; k != deck.winner; k = (k + 1) % 4) {
 				if (MahjongCanvas.handOutcome < -5) {
 					points = fanToPoints(10, hand.justDrew, MahjongCanvas.lastTurnSeat == k);
 					if (hand.justDrew) {
 						MahjongCanvas.scoreChanges[k] = points;
 						MahjongCanvas.energy[k] += points;
 						sum_win -= points;
 					} else {
 						if (MahjongCanvas.lastTurnSeat == k) {
 							MahjongCanvas.scoreChanges[k] = points;
 							MahjongCanvas.energy[k] += points;
 							sum_win -= points;
 						} else {
 							MahjongCanvas.scoreChanges[k] = 0; 							
 						}
 						
 					}
 				} else {
 					points = fanToPoints(MahjongCanvas.fanTotal, hand.justDrew, MahjongCanvas.lastTurnSeat == k);
 					MahjongCanvas.scoreChanges[k] = -points;
 					MahjongCanvas.energy[k] -= points;
 					sum_win += points;
 				}
 				
 				// Energy at or below 0, or online mode, ends the match after this hand.
 				if (MahjongCanvas.energy[k] <= 0 || MahjongCanvas.onlineMode) {
 					MahjongCanvas.matchOver = true;
 				}	
 				
 				if (MahjongCanvas.energy[k] > MahjongCanvas.energy[max])  {
 					max = k;
 				}
 			}
 			
 			MahjongCanvas.winnerGain = sum_win;
 			
 			MahjongCanvas.energy[deck.winner] += sum_win;
 			
 			if (MahjongCanvas.energy[deck.winner] > MahjongCanvas.energy[max]) {
 				max = deck.winner;
 			}
 			
 			// When this seat or the seat opposite it (seat + 2) is at least level with both
 			// others, the result is 0 if this seat is ahead of the opposite seat, 1 if behind and
 			// 2 if equal; every other case gives 2.
 			if (MahjongCanvas.matchOver) {
 				if (MahjongCanvas.energy[Deck.localSeat] >= MahjongCanvas.energy[(Deck.localSeat + 1) % 4] && MahjongCanvas.energy[Deck.localSeat] >= MahjongCanvas.energy[(Deck.localSeat + 3) % 4] ||
 					MahjongCanvas.energy[(Deck.localSeat + 2) % 4] >= MahjongCanvas.energy[(Deck.localSeat + 1) % 4] && MahjongCanvas.energy[(Deck.localSeat + 2) % 4] >= MahjongCanvas.energy[(Deck.localSeat + 3) % 4]) {
 					if (MahjongCanvas.energy[Deck.localSeat] == MahjongCanvas.energy[(Deck.localSeat + 2) % 4]) {
 						MahjongCanvas.matchResult = 2;
 					} else {
 						if (MahjongCanvas.energy[Deck.localSeat] > MahjongCanvas.energy[(Deck.localSeat + 2) % 4]) {
 							MahjongCanvas.matchResult = 0;
 						} else {
 							MahjongCanvas.matchResult = 1;
 						}
 					}
 				} else {
 					MahjongCanvas.matchResult = 2;
 				}
 			}
 			}

 			MahjongCanvas.defense += MahjongCanvas.defenseGain;
 			MahjongCanvas.attack += MahjongCanvas.attackGain;
 			MahjongCanvas.speed += MahjongCanvas.speedGain;
 			MahjongCanvas.luck += MahjongCanvas.luckGain;
 			
 			MahjongCanvas.defense = (MahjongCanvas.defense < 0 ? 0 : (MahjongCanvas.defense > 30 ? 30 : MahjongCanvas.defense));
 			MahjongCanvas.attack = (MahjongCanvas.attack < 0 ? 0 : (MahjongCanvas.attack > 30 ? 30 : MahjongCanvas.attack));
 			MahjongCanvas.speed = (MahjongCanvas.speed < 0 ? 0 : (MahjongCanvas.speed > 30 ? 30 : MahjongCanvas.speed));
 			MahjongCanvas.luck = (MahjongCanvas.luck < 0 ? 0 : (MahjongCanvas.luck > 30 ? 30 : MahjongCanvas.luck));
			
 		} catch (Exception ex) {
 			ex.printStackTrace();
 		}
 	}

	
	/**
	 * Inputs here stay at most 11 (fan capped at 10, plus 1), so the result fits in an int.
	 */
	public static int powerOfTwo(int n) throws Exception {
		return power(2, n);
	}
	
	/**
	 * Scores the bonus tiles: none gives 1, all eight give 10 and seven give 3, both without
	 * flags. Otherwise each tile with (id - 136) % 4 equal to the seat wind adds 1 and flags 9, a
	 * full set of four adds 1 (flag 10) and both sets add 2 (flag 11). E.g. ids 137 and 141 with
	 * seat wind 1 both match, giving 2.
	 */
	public static int countBonusTiles(int[] extras, int ex_sz, int seat) {
		int k = 0;

		int score = 0;
		seatFlowers = 0;
		int seat_wind = (seat + 4 - Deck.dealerSeat) % 4;
		
		if (ex_sz == 0) {
			score += 1;
		} else {
			if (ex_sz == 8) {
				return 10;
			} else {
				if (ex_sz == 7) {
					return 3;
				}
			}
			int spring = 0;
			int summer = 0;

			for (k = 0; k < ex_sz; ++k) {
				if (((extras[k] - 34 * 4) % 4 == seat_wind)) {
					score += 1;
					seatFlowers += 1;
					flagYaku(9);
					suppressYaku(new int[] {});
				}
				if (extras[k] < 35 * 4) {
					++spring;
				} else {
					++summer;
				}
			}
			if (spring == 4 && summer == 4) {
				flagYaku(11);
				score += 2;
			} else {
				if (spring == 4 || summer == 4) {
					flagYaku(10);
					score += 1;
				}
			}
		}
		
		return score;
	}

	/**
	 * Clears the three special-hand flags and writes the found decomposition into groups from
	 * column sl_sz on.
	 */
	public static boolean checkWinning(int[] tiles, int sz, int[][] groups, int sl_sz) {
		thirteenOrphans = false;
		nineGates = false;
		sevenPairs = false;
		return tryDecompose(tiles, sz, groups, sl_sz);
	}
	
	/**
	 * Picks a target hand kind from suit counts, pairs and bonus score, then adjusts it for
	 * declared groups; returns the nine-value array stored in Cache.analysis.
	 */
	public static int[] analyzeHand(int limit, int[] source, int hand_size, int[][] group, int group_size, int[] extra, int extra_count, int me) {
		int max_suit = 8;
		int pair_goal = 4;
		int mixed_limit = 8;
		int pure_limit = 7;
		int honor_pairs = 0;
		int[] suits = new int[4];
		int pairs = 0;
		int bonus = countBonusTiles(extra, extra_count, me);
		int main_kind = -1;
		
		for (int i = 0; i < hand_size; ++i) {
			suits[(source[i] >> 2) / 9] += 1;
		}
		
		for (int i = 0; i < group_size; ++i) {
			suits[(group[1][i] >> 2) / 9] += 1;
		}
		
		// count pairs and triplets among the held tiles
		for (int i = 0; i < hand_size - 1; ++i) {
			if (tileDistance(source[i], source[i + 1]) == 0) {
				if (i + 2 < hand_size) {
					if (tileDistance(source[i], source[i + 2]) == 0) {
						if (i + 3 < hand_size) {
							if (source[i] >> 2 == source[i + 3] >> 2) {
								if ((source[i] >> 2) / 9 == 3) {
									++honor_pairs;
								}
								++pairs;
								++i;
							} else {
								if ((source[i] >> 2) / 9 == 3) {
									++honor_pairs;
								}
								++pairs;
								i += 2;
							}
						}
					} else {
						if ((source[i] >> 2) / 9 == 3) {
							++honor_pairs;
						}
						++pairs;
						++i;
					}
				} else {
					if ((source[i] >> 2) / 9 == 3) {
						++honor_pairs;
					}
					++pairs;
					++i;
				}
			}
		}
		
		// at least two suits hold more than pair_goal tiles
		boolean mixed = suits[0] > pair_goal && (suits[1] > pair_goal || suits[2] > pair_goal)
				|| suits[1] > pair_goal && (suits[0] > pair_goal || suits[2] > pair_goal)
				|| suits[2] > pair_goal && (suits[1] > pair_goal || suits[0] > pair_goal);
		
		// A limit of 0 keeps kind 0 whatever the tiles are.
		if (limit == 0) {
			main_kind = 0;
		} else if (pairs >= pair_goal) {
			main_kind = 13;
		} else if (suits[0] + suits[3] < mixed_limit && suits[1] + suits[3] < mixed_limit && suits[2] + suits[3] < mixed_limit) {
			if (suits[0] < pure_limit && suits[1] < pure_limit && suits[2] < pure_limit) {
				if (suits[0] < max_suit && suits[1] < max_suit && suits[2] < max_suit) {
					// Below those limits kind 2 needs tiles spread over two numbered suits (more
					// than 4 each) and at most two pairs; three or more pairs give 13; other cases
					// stay -1 for the default below.
					if (pairs <= 2 && bonus >= limit && mixed) {
						main_kind = 2;
					} else if (bonus == 0 && mixed) {
						if (limit - weights[2] <= 1 && pairs <= 2) {
							main_kind = 2;
						} else if (pairs >= 3) {
							main_kind = 13;
						}
					}
				} else if (honor_pairs >= 1) {
					main_kind = 12;
				} else {
					main_kind = 17;
				}
			} else {
				main_kind = 12;
			}
		} else {
			main_kind = 12;
		}
		
		// Declared groups adjust the choice: group_suits counts kong, pung and chow first tiles
		// per suit and has_group records which of the three kinds exist.
		if (group_size != 0) {
			int[][] split = splitGroups(group);
			int[] group_suits = new int[4];
			int[] pung_suits = new int[4];
			int[] chow_suits = new int[4];
			boolean[] has_group = new boolean[3];
			
			for (int t = 0; t < 3; ++t) {
				int g;
				for (g = 0; split[t][g] > -1; ++g) {
					group_suits[(split[t][g] >> 2) / 9] += 1;
				}
				if (g > 0) {
					has_group[t] = true;
				}
			}
			
			boolean found = false;
			
			switch (main_kind) {
			case 2:
				// Kind 2 becomes 13 when there are declared pungs or chows, no kongs, and limit -
				// bonus is 2 or less.
				if (!has_group[1] && !has_group[2] || has_group[0] || limit - bonus > 2) {
					break;
				}
				main_kind = 13;
				break;
				
			case 12:
				// With declared kongs, kind 12 turns into 2 when the groups cover two different
				// numbered suits.
				if (has_group[0]) {
					for (int x = 0; x < 3 && !found; ++x) {
						if (group_suits[x] > 0) {
							for (int y = 0; y < 3 && !found; ++y) {
								if (y != x && (pung_suits[y] > 0 || chow_suits[y] > 0 || group_suits[y] > 0)) {
									found = true;
								}
							}
						}
					}
					if (found) {
						main_kind = 2;
						break;
					}
					main_kind = 12;
					break;
				}
				if (!has_group[0] && (has_group[1] || has_group[2])) {
					for (int x = 0; x < 3 && !found; ++x) {
						if (pung_suits[x] > 0 || chow_suits[x] > 0) {
							for (int y = 0; y < 3 && !found; ++y) {
								if (y != x && (pung_suits[y] > 0 || chow_suits[y] > 0 || group_suits[y] > 0)) {
									found = true;
								}
							}
						}
					}
					if (found) {
						main_kind = 2;
						break;
					}
					main_kind = 12;
				}
				break;
				
			case 13:
				if (has_group[0]) {
					for (int x = 0; x < 3 && !found; ++x) {
						if (group_suits[x] > 0) {
							for (int y = 0; y < 3 && !found; ++y) {
								if (y != x && (pung_suits[y] > 0 || chow_suits[y] > 0 || group_suits[y] > 0)) {
									found = true;
								}
							}
						}
					}
					if (found) {
						main_kind = 2;
						break;
					}
					main_kind = 12;
				}
				break;
				
			default:
				break;
			}
		}
		
		// Still undecided: two or more pairs give 13, otherwise 2.
		if (main_kind == -1) {
			if (pairs >= 2) {
				main_kind = 13;
			} else {
				main_kind = 2;
			}
		}
		
		int top = 0;
		// Ties go to the higher suit index, so counts {4, 4, 2} give top 1.
		for (int x = 0; x < 3; ++x) {
			if (suits[x] >= suits[top]) {
				top = x;
			}
		}
		
		// E.g. limit 3, kind 2 (weight 1) and bonus 1 give 2 < 3, so the target becomes 12 (weight
		// 3).
		if (bonus + weights[main_kind] < limit) {
			main_kind = 12;
		}
		
		return new int[] {main_kind, honor_pairs, pairs, suits[0], suits[1], suits[2], suits[3], bonus, top};
	}
	
	
	/**
	 * An empty array leaves every flag unchanged.
	 */
	public static void suppressYaku(int[] source) {
		for (int k = 0; k < source.length; ++k) {
			suppressed[source[k]] = true;
		}
	}
	
	/**
	 * Clears both flag arrays and the pung counters; seatFlowers is reset in countBonusTiles
	 * instead.
	 */
	public static void resetFlags() {
		for (int k = 0; k < suppressed.length; ++k) {
			suppressed[k] = false;
		}
		for (int k = 0; k < candidates.length; ++k) {
			candidates[k] = false;		
		}
		
		dragonPungs = 0;
		windPungs = 0;
	}
	
	/**
	 * Returns discard candidates, in hand order, for the target kind in info[0]. When the tile sum
	 * modulo 100 reaches (difficulty + 1) * 12 most tests pass every tile: at difficulty 2 the bar
	 * is 36, and from difficulty 8 on the bar of 108 or more is out of reach.
	 */
	public static int[] filterTiles(int difficulty, int[] source, int hand_size, int[][] group, int group_size, int[] info) {
		
		int i = 0, j = 0, k = 0;
		
		int[] picked = new int[14];
		
		int main_kind = info[0];
		
		int main_suit = info[8];
		
		int interval = 12;
		 
		switch (main_kind) {
		// Kind 2: honors with no same-kind neighbour, and numbered tiles more than two kinds away
		// from both neighbours.
		case 2:
			j = 0;
			for (i = 0; i < hand_size; ++i) {
				if (i + 1 < hand_size) {
					if ((source[i] >> 2) / 9 == 3) {
						if (tileDistance(source[i], source[i + 1]) > 0) {
							if (i == 0) {
								picked[j] = source[i];
								++j;
							} else {
								if (tileDistance(source[i], source[i - 1]) > 0) {
									picked[j] = source[i];
									++j;
								}
							}
						}
					} else {
						if (tileDistance(source[i + 1], source[i]) > 2 || sumModulo(25 * 4, source, hand_size) >= (difficulty + 1) * interval) {
							if (i == 0) {
								picked[j] = source[i];
								++j;
							} else {
								if (tileDistance(source[i], source[i - 1]) > 2 || sumModulo(25 * 4, source, hand_size) >= (difficulty + 1) * interval) {
							
									picked[j] = source[i];
									++j;
								}
							}
						} 
					}
				} else {
					if ((source[i] >> 2) / 9 == 3) {
						if (source[i] >> 2 != source[i - 1] >> 2) {
							picked[j] = source[i];
							++j;
						}
					} else {
						if (tileDistance(source[i], source[i - 1]) > 2 || sumModulo(25 * 4, source, hand_size) >= (difficulty + 1) * interval) {
				
							picked[j] = source[i];
							++j;
						}
					}
				}
			}
			break;
		// Kind 13: tiles that share a kind with neither neighbour.
		case 13:
			j = 0;
			for (i = 0; i < hand_size; ++i) {
				if (i + 1 < hand_size) {
					if (tileDistance(source[i], source[i + 1]) > 0 || sumModulo(25 * 4, source, hand_size) >= (difficulty + 1) * interval) {
						if (i == 0) {
							picked[j] = source[i];
							++j;
						} else {
							if (tileDistance(source[i], source[i - 1]) > 0 || sumModulo(25 * 4, source, hand_size) >= (difficulty + 1) * interval) {
								picked[j] = source[i];
								++j;
							}
						}
					} 
				} else {
					if (tileDistance(source[i], source[i - 1]) > 0 || sumModulo(25 * 4, source, hand_size) >= (difficulty + 1) * interval) {
						picked[j] = source[i];
						
						++j;
					} 
				}
			}		
			break;
		case 12: {
			int keeps = 0;
			int strays = 0;
			int token = -1;

			// follow the suit of the open groups when none of them matches the main suit
			for (k = 0; k < group_size; ++k) {
				if ((group[1][k] >> 2) / 9 != main_suit && (group[1][k] >> 2) / 9 != 3) {
					strays = 1;
					token = k;
				} else if ((group[1][k] >> 2) / 9 == main_suit) {
					keeps = 1;
				}
			}
			
			if (strays == 1 && keeps == 0) {
				main_suit = (group[1][token] >> 2) / 9;
			}
			
			for (i = 0; i < hand_size; ++i) {
				if ((source[i] >> 2) / 9 != main_suit && (source[i] >> 2) / 9 != 3
						|| sumModulo(25 * 4, source, hand_size) >= (difficulty + 1) * 12) {
					picked[j] = source[i];
					++j;
				}
			}
			
			break;
		}
		case 17: {
			int keeps = 0;
			int strays = 0;
			int token = -1;

			// Same suit switch as kind 12, but honors outside the main suit are candidates too.
			for (k = 0; k < group_size; ++k) {
				if ((group[1][k] >> 2) / 9 != main_suit && (group[1][k] >> 2) / 9 != 3) {
					strays = 1;
					token = k;
				} else if ((group[1][k] >> 2) / 9 == main_suit) {
					keeps = 1;
				}
			}
			
			if (strays == 1 && keeps == 0) {
				main_suit = (group[1][token] >> 2) / 9;
			}
			
			for (i = 0; i < hand_size; ++i) {
				if ((source[i] >> 2) / 9 != main_suit
						|| sumModulo(25 * 4, source, hand_size) >= (difficulty + 1) * 12) {
					picked[j] = source[i];
					++j;
				}
			}
			
			break;
		}
		// Kind 0: tiles with no neighbour of the same or an adjacent kind.
		case 0:
			j = 0;
			for (i = 0; i < hand_size; ++i) {
				if (i + 1 < hand_size) {
					if (tileDistance(source[i], source[i + 1]) != 0 && (source[i] >> 2 != 3 ? tileDistance(source[i], source[i + 1]) != 1 : true)) {
						if (i - 1 < 0) {
							picked[j] = source[i];
							
							++j;
						} else {
							if (tileDistance(source[i], source[i - 1]) != 0 && (source[i] >> 2 != 3 ? tileDistance(source[i], source[i - 1]) != 1 : true)) {
								picked[j] = source[i];
								++j;
							}
						}
					}
				} else {
					if (i - 1 < 0 || tileDistance(source[i], source[i - 1]) != 0 && (source[i] >> 2 != 3 ? tileDistance(source[i], source[i - 1]) != 1 : true)) {
						picked[j] = source[i];
						++j;
					}
				}
			}
			
			break;
		default:
			break;
		}
		
		int[] res = new int[j];
		
		for (i = 0; i < j; ++i) {
			res[i] = picked[i];
		}
		
		return res;
	}

	/**
	 * Bubble sort of the first sz entries in place, ascending by id; a pass without swaps ends it
	 * early.
	 */
	public static void sortTiles(int[] source, int sz) {
		int i = 0;
		int[] pt = source;
		boolean swapped = true;
		for (i = 0; i < sz; ++i) {
			if (swapped == false) {
				break;
			}
			swapped = false;
			for (int j = sz - 1; j > i; --j) {
				if (pt[j] < pt[j - 1]) {
					int temp = pt[j];
					pt[j] = pt[j - 1];
					pt[j - 1] = temp;
					swapped = true;
				}
			}
		}
	}
	
	/**
	 * The caller must leave room at source[hand_size]; returns the new size.
	 */
	public static int appendTile(int[] source, int hand_size, int tile) {
		source[hand_size] = tile;
		hand_size += 1;
		return hand_size;
	}
	
	/**
	 * Moves source[index] to dest[move_size], shifts the rest left and writes -1 at the old end;
	 * returns the new hand size, so the caller has to track the dest count itself.
	 */
	public static int moveTile(int[] source, int hand_size, int[] dest, int move_size, int index) {
		dest[move_size] = source[index];
		++move_size;
		for (int j = index; j < hand_size - 1; ++j) {
			source[j] = source[j + 1];
		}
		source[hand_size - 1] = -1;
		hand_size -= 1;
		return hand_size;
	}
	
	/**
	 * Checks one offered tile against the hand: res[0..2] hold it when a chow is possible with the
	 * two kinds below, around or above it, res[3] for a pair to pung, res[4] for three copies,
	 * res[5] for a win, and -1 otherwise.
	 */
	public static int[] selectTiles(int[] source, int hand_size, int[][] group, int group_size, int tile) {
		int[] res = new int[6];
		
		for (int k = 0; k < 6; ++k) {
			res[k] = -1;
		}
		
		int[][] blocks = {{(tile >> 2) - 2, (tile >> 2) - 1}, {(tile >> 2) - 1, (tile >> 2) + 1}, {(tile >> 2) + 1, (tile >> 2) + 2}, {tile >> 2, tile >> 2}, {tile >> 2, tile >> 2, tile >> 2}};
		int[] block_sizes = {2, 2, 2, 2, 3};

		for (int k = 0; k < block_sizes.length; ++k) {
			int i = 0;
			int count = 0;
			boolean done = false;
			
			// Chows are refused for honors and when a partner kind lies in another suit, e.g. kind
			// 9 would need kinds 7 and 8 from suit 0.
			if (k < 3 && ((tile >> 2) / 9 == 3 || blocks[k][0] / 9 != (tile >> 2) / 9 || blocks[k][1] / 9 != (tile >> 2) / 9)) {
				done = true;
				res[0] = -1;
			}
			
			// Matches the block's kinds in order while scanning, so it depends on source being
			// sorted.
			while (!done) {
				if (source[i] >> 2 == blocks[k][count]) {
					++count;
				}
				if (count >= block_sizes[k]) {
					done = true;
					res[k] = tile;
					continue;
				}
				if (++i >= hand_size) {
					done = true;
					res[k] = -1;
				}
			}
		}
		// The tile is appended for the win test; on a win it stays at source[hand_size], otherwise
		// that entry is set back to -1.
		source[hand_size] = tile;
		hand_size += 1;
		
		int[][] check_group = new int[2][18];
		System.arraycopy(group[0], 0, check_group[0], 0, 18);
		System.arraycopy(group[1], 0, check_group[1], 0, 18);
		if (checkWinning(source, hand_size, check_group, group_size)) {
			res[5] = tile;
		} else {
			hand_size -= 1;
			source[hand_size] = -1;
			res[5] = -1;
		}
		
		return res;
	}
	
	/**
	 * For each accepted selectTiles entry, lists the source indices of the tiles that would join
	 * it (two or three), searching forward from the last index found; unused cells are -1.
	 */
	public static int[][] buildWaitTable(int[] pts, int[] source, int sz, int[][] groups, int sl_sz) {
		
		int[][] res = new int[6][4];
		int[] kinds = new int[4];
		
		int i = 0;
		
		for (i = 0; i < pts.length; ++i) {
			if (pts[i] != -1) {
				int needed = 0;
				if (i == 0) {
					needed = 2;
					kinds[0] = (pts[i] >> 2) - 2;
					kinds[1] = (pts[i] >> 2) - 1;
				} else if (i == 1){
					needed = 2;
					kinds[0] = (pts[i] >> 2) - 1;
					kinds[1] = (pts[i] >> 2) + 1;
				} else if (i == 2) {
					needed = 2;
					kinds[0] = (pts[i] >> 2) + 1;
					kinds[1] = (pts[i] >> 2) + 2;
				} else if (i== 3) {
					needed = 2;
					kinds[0] = (pts[i] >> 2);
					kinds[1] = (pts[i] >> 2);
				} else if (i == 4) {
					needed = 3;
					kinds[0] = (pts[i] >> 2);
					kinds[1] = (pts[i] >> 2);
					kinds[2] = (pts[i] >> 2);
				}
				int head = 0;
				for (int j = 0; j < 4; ++j) {
					if (j < needed) {
						res[i][j] = indexOfTile(source, sz, kinds[j], head);
						head = res[i][j] + 1;
					} else {
						res[i][j] = -1;
					}
				}
			} else {
				for (int j = 0; j < 4; ++j) {
					res[i][j] = -1;
				}
			}
		}
		
		return res;
	}
	
	/**
	 * Greedily strips groups of three from sorted tiles: findRunStart's positive result removes a
	 * triplet, a negative one a chow, and recursion continues on the rest. sz and index are
	 * one-element arrays used as in/out counters; true only when no tile remains, and no other
	 * split is tried.
	 */
	private static boolean extractGroups(int[] source, int[][] target, int[] sz, int[] index) {
		int run = findRunStart(source, 0, sz[0]);
		
		int[][] result = null;
					
		if (run >= 1) {
			result = splitByKindAt(source[run - 1] >> 2, source, sz[0]);
			target[index[0]][0] = result[0][0];
			target[index[0]][1] = result[0][1];
			target[index[0]][2] = result[0][2];
			source = result[1];
			
			++index[0];
			sz[0] -= 3;
			return extractGroups(source, target, sz, index);
		} else {
			if (run <= -1) {
				result = splitByKind(source[-run - 1] >> 2, source, sz[0]);
				target[index[0]][0] = result[0][0];
				target[index[0]][1] = result[0][1];
				target[index[0]][2] = result[0][2];
				
				source = result[1]; 
				
				++index[0];
				sz[0] -= 3;
				return extractGroups(source, target, sz, index);
			}
		}
		
		if (sz[0] == 0) {
			return true;
		} else {
			return false;
		}
	}
	
	private static int indexOfTile(int[] source, int sz, int key, int start) {
		
		for (int i = start; i < sz; ++i) {
			if (source[i] >> 2 == key) {
				return i;
			}
		}
		
		return -1;
	}

	/**
	 * Reads slot rows and returns the first tile id of each kong, pung, chow and pair in rows 0 to
	 * 3, each padded with -1; row 0 runs of four equal numbers are kongs, three are pungs or chows
	 * by tile kind, two are pairs.
	 */
	private static int[][] splitGroups(int[][] groups) {
		
		int t = 0;
		int k = 0;
		int quad_count = 0;
		int pung_count = 0;
		int pair_count = 0;
		int chow_count = 0;
		
		int[] res_kong = {-1, -1, -1, -1, -1};
		int[] res_pung = {-1, -1, -1, -1, -1};
		int[] res_chow = {-1, -1, -1, -1, -1};
		int[] res_pair = {-1, -1, -1, -1, -1, -1, -1, -1, -1};
		
		while (t == 0 && groups != null) {
			if (groups[0][k] == groups[0][k + 1] && groups[0][k + 1] == groups[0][k + 2] &&
					groups[0][k + 2] == groups[0][k + 3]) {
				res_kong[quad_count++] = groups[1][k];
				k += 4;
			} else {
				if (groups[0][k] == groups[0][k + 1] && groups[0][k + 1] == groups[0][k + 2]) {
					if (groups[1][k] >> 2 == groups[1][k + 1] >> 2) {
						res_pung[pung_count++] = groups[1][k];
						k += 3;
					} else {
						if (groups[1][k] < 4 * 27) {
							res_chow[chow_count++] = groups[1][k];
							k += 3;
						}
					}
				} else {
					if (groups[0][k] == groups[0][k + 1]) {
						res_pair[pair_count++] = groups[1][k];
						k += 2;
					} else {
						k += 1;
					}
				}
			}
			if (groups[0][k] <= 0) {
				t = 1;
			}
		}
		
		return new int[][] {res_kong, res_pung, res_chow, res_pair};
	}


	/**
	 * Marks three positions with -5 and copies the others from index first onward into an array
	 * three shorter; callers pass first as 0, so nothing before it is lost.
	 */
	public static int[] removeTiles(int[] source, int first, int second, int third) {

		source[first] = -5;
		source[second] = -5;
		source[third] = -5;
		
		int size = 0;
		int[] res = new int[source.length - 3];
		
		for (int k = first; k < source.length; ++k) {
			if (source[k] == -5) {
				continue;
			} else {
				res[size] = source[k];
				++size;
			}
		}
		
		return res;
	}

	/**
	 * Walks sorted tiles against pattern kinds plus offset, letting exactly one extra copy of the
	 * previous kind be skipped once; true when that copy was used or the next tile repeats the
	 * last kind, so 13 matched kinds plus one duplicate pass.
	 */
	public static boolean matchesPattern(int[] tiles, int tile_count, int[] pattern, int length, int offset) {
		if (tile_count < length) {
			return false;
		}
		
		boolean used = false;
		int ref = 0;
		
		for (int i = 0; i < length; ++i) {
			if (tiles[ref] >> 2 == pattern[i] + offset) {
				++ref;
			} else {
				if ((ref >= 1 && !used) && tiles[ref] >> 2== tiles[ref - 1] >> 2) {
					used = true;
					++ref;
					if (tiles[ref] >> 2 == pattern[i] + offset) {
						++ref;
					} else {
						return false;
					}
				} else {
					return false;
				}
			}
		}
		
		if (used || ref < tile_count && tiles[ref] >> 2 == tiles[ref - 1] >> 2) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Absolute kind difference, taken across suit boundaries too, so kinds 8 and 9 are distance 1.
	 */
	public static int tileDistance(int tileA, int tileB) {
		if (tileA >> 2 == tileB >> 2) {
			return 0;
		}
		return Math.abs((tileA >> 2) - (tileB >> 2));
	}

	public static int findTile(int kind, int[] tiles, int count) {
		int res = -1;
		for (int k = 0; k < count; ++k) {
			if (tiles[k] >> 2 == kind) {
				res = k;
				break;
			}
		}
		return res;
	}

	/**
	 * Suppressed ids are refused; collectFlagged also drops ids suppressed after they were
	 * flagged.
	 */
	public static void flagYaku(int flag) {
		if (suppressed[flag]) {
			return;
		} else {
			candidates[flag] = true;
		}
	}

	private static int countTile(int[] tiles, int kind, int count) {
		int result = 0;
		for (int k = 0; k < count; ++k) {
			if(tiles[k] >> 2 == kind) {
				++result;
			}
		}
		return result;
	}

	/**
	 * Takes the first tiles of kind, kind + 1 and kind + 2 in that order into res[0] and the rest
	 * into res[1], with both sizes in res[2] and res[3]; kinds 3, 4, 4, 5 give 3, 4, 5 and a
	 * leftover 4, which needs sorted input.
	 */
	private static int[][] splitByKind(int kind, int[] tiles, int count) {

		int k = 0;
		int firstSize = 0;
		int restSize = 0;

		int[][] res = new int[4][];

		res[0] = new int[3];
		res[1] = new int[18];
		res[2] = new int[1];
		res[3] = new int[1];

		for (k = 0; k < count; ++k) {

			if (firstSize < 3 && tiles[k] >> 2== kind + firstSize) {
				res[0][firstSize] = tiles[k];
				++firstSize;
			} else {
				res[1][restSize] = tiles[k];
				++restSize;
			}
		}

		res[2][0] = firstSize;
		res[3][0] = restSize;
		
		return res;
	}

	/**
	 * Takes the first three tiles of the kind into res[0] and the rest into res[1], sizes as in
	 * splitByKind.
	 */
	private static int[][] splitByKindAt(int kind, int[] tiles, int count) {

		int k = 0;
		int firstSize = 0;
		int restSize = 0;

		int[][] res = new int[4][];

		res[0] = new int[3];
		res[1] = new int[18];
		res[2] = new int[1];
		res[3] = new int[1];

		for (k = 0; k < count; ++k) {

			if (firstSize < 3 && tiles[k] >> 2== kind) {
				res[0][firstSize] = tiles[k];
				++firstSize;
			} else {
				res[1][restSize] = tiles[k];
				++restSize;
			}
		}

		res[2][0] = firstSize;
		res[3][0] = restSize;
		
		return res;
	}

	/**
	 * Returns i + 1 when the kind at i has three copies, -(i + 1) when it starts a same-suit chow,
	 * 0 for neither; the +1 keeps index 0 apart from none. pt starts at -2 so the first tile
	 * always reloads it, and kind 7 starts no chow because kind 9 is in another suit.
	 */
	private static int findRunStart(int[] source, int start, int size) {
		int i;
		int pt = -2;

		for (i = start; i < size; ++i) {
			if (pt >> 2 != source[i] >> 2) {
				pt = source[i];
			}

			if (countTile(source, pt >> 2, size) >= 3) {
				return (i + 1);
			} else {
				if (countTile(source, (pt >> 2) + 1, size) > 0
						&& countTile(source, (pt >> 2) + 2, size) > 0) {
					if (pt <= 27 * 4 - 1) {
						if ((pt >> 2) / 9 == ((pt >> 2) + 1) / 9 && ((pt >> 2) + 1) / 9 == ((pt >> 2) + 2) / 9) {
							return -(i + 1);
						}
					}
				}
			}

		}

		return 0;
	}

	/**
	 * Indices of the first tile of each kind that appears twice in a row, one per kind even with
	 * three or four copies; kinds 1, 1, 1, 4, 4 give {0, 3, -1, ...}. prev starts at kind -22,
	 * which no tile has.
	 */
	private static int[] findPairIndices(int[] hand, int size) {
		int[] res = new int[14];

		for (int k = 0; k < 14; ++k) {
			res[k] = -1;
		}

		int found = 0;
		int prev = -88;

		for (int i = 0; i < size; ++i) {
			if (prev >> 2 == hand[i] >> 2 && (found == 0 || prev >> 2 != res[found - 1] >> 2)) {
				res[found] = i - 1;
				++found;
			}
			prev = hand[i];
		}

		return res;
	}

	/**
	 * Copies the first sz ids without positions index and index + 1 into an 18-entry array padded
	 * with -1.
	 */
	private static int[] removeTwoAt(int[] stream, int index, int sz) {
		int j = 0;
		int idx = 0;
		int[] res = new int[18];
		for (int k = 0; k < 18; ++k) {
			res[k] = -1;
		}
		for (j = 0; j < sz; ++j) {
			if (j == index || j == index + 1) {
				continue;
			}
			res[idx++] = stream[j];
		}

		return res;
	}

	/**
	 * First kind of the id's suit: 0, 9, 18 for numbered tiles, 27 for kinds 27-30, 31 for 31-33,
	 * 34 for ids 136-143, and -1 above.
	 */
	private static int suitBase(int tile) {
		if (tile < 9 * 4) {
			return 0;
		}
		if (tile < 18 * 4) {
			return 9;
		}
		if (tile < 27 * 4) {
			return 18;
		}
		if (tile < 31 * 4) {
			return 27;
		}
		if (tile < 34 * 4) {
			return 31;
		}
		if (tile < 36 * 4) {
			return 34;
		}
		return -1;
	}
	
	/**
	 * Works on a sorted copy. A special hand is copied whole into dest[1] with only its flag set.
	 * Otherwise each pair is tried as the eye, the rest is stripped greedily, and the first
	 * success writes the groups with numbers 0, 1, 2... (continuing from dest[0][destOffset - 1]
	 * when offset is nonzero) and the pair last with the next number.
	 */
	private static boolean tryDecompose(int[] tiles, int count, int[][] dest, int destOffset) {
		
		thirteenOrphans = false;
		nineGates = false;
		
		int[] ary = new int[tiles.length];
		System.arraycopy(tiles, 0, ary, 0, tiles.length);
		int[] source = ary;
		
		sortTiles(source, count);
		
		int ref = checkSpecialHand(source, count);
		if (ref != -1) {
			if (ref == 14 * 2) {
				thirteenOrphans = true;
				nineGates = false;
				sevenPairs = false;
			}
			else {
				if (ref == 12 * 2) {
					thirteenOrphans = false;
					nineGates = true;	
					sevenPairs = false;
				} else {
					if (ref == 7 * 2) {
						thirteenOrphans = false;
						nineGates = false;	
						sevenPairs = true;
					}
				}
			}
			
			System.arraycopy(source, 0, dest[1], destOffset, count);
			return true;
		}

		int[][] triples = new int[6][3];
		int[] remaining = new int[1];
		for (int k = 0; k < triples.length; ++k) {
			for (int j = 0; j < triples[k].length; ++j) {
				triples[k][j] = -1;
			}
		}
		int[] triple_count = new int[1];

		int[] pairs = findPairIndices(source, count);
		
		// try each pair as the eye and split the rest into groups of three
		for(int i = 0; i < pairs.length; ++i) {
			if (pairs[i] == -1) {
				break;
			}
			
			int[] rest = removeTwoAt(source, pairs[i], count);
			
			remaining[0] = count - 2;
			triple_count[0] = 0;
			
			if (extractGroups(rest, triples, remaining, triple_count)) {
				
				for (int j = 0; j < triple_count[0]; ++j) {
					dest[1][destOffset] = triples[j][0];
					dest[1][destOffset + 1] = triples[j][1];
					dest[1][destOffset + 2] = triples[j][2];
					
					if (destOffset == 0) {
						dest[0][destOffset] = 0;
						dest[0][destOffset + 1] = 0;
						dest[0][destOffset + 2] = 0;
					} else {
						dest[0][destOffset] = dest[0][destOffset - 1] + 1;
						dest[0][destOffset + 1] = dest[0][destOffset - 1] + 1;
						dest[0][destOffset + 2] = dest[0][destOffset - 1] + 1;
					}
					destOffset += 3;
				}
				// The pair gets the number after the last triple, e.g. four triples numbered 0 to
				// 3 give the pair 4.
				dest[0][destOffset] = dest[0][destOffset - 1] + 1;
				dest[0][destOffset + 1] = dest[0][destOffset - 1] + 1;
				dest[1][destOffset] = source[pairs[i]];
				dest[1][destOffset + 1] = source[pairs[i] + 1];
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Returns 28 for thirteen orphans, 24 for nine gates, 14 for seven pairs and -1 otherwise;
	 * fewer than 14 tiles always give -1.
	 */
	private static int checkSpecialHand(int[] source, int hand_size) {
		int[] orphans_pattern = {0, 8, 9, 17, 18, 26, 27, 28, 29, 30, 31, 32, 33};
		int[] gates_pattern = {0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 8, 8};
		
		if (hand_size < 14) {
			return -1;
		}
		
		if (matchesPattern(source, hand_size, orphans_pattern, 13, 0)) {
			if (findPairIndices(source, hand_size)[0] != -1) {
				return 14 * 2;
			}
		}
		
		// Nine gates is tested per suit with offsets 0, 9 and 18; every tile must lie within four
		// kinds of ids 16, 52 and 88, i.e. kinds 4, 13 and 22.
		if (matchesPattern(source, hand_size, gates_pattern, 13, 0)) {
			boolean passed = true;
			for (int t = 0; t < hand_size; ++t) {
				if (tileDistance(source[t], 16) > 4) {
					passed = false;
				}
			}
			if (passed == true) {
				return 12 * 2;
			}
		}
		
		if (matchesPattern(source, hand_size, gates_pattern, 13, 9)) {
			boolean passed = true;
			for (int t = 0; t < hand_size; ++t) {
				if (tileDistance(source[t], 52) > 4) {
					passed = false;
				}
			}
			if (passed == true) {
				return 12 * 2;
			}
		}
		
		if (matchesPattern(source, hand_size, gates_pattern, 13, 18)) {
			boolean passed = true;
			for (int t = 0; t < hand_size; ++t) {
				if (tileDistance(source[t], 88) > 4) {
					passed = false;
				}
			}
			if (passed == true) {
				return 12 * 2;
			}
		}
		
		// seven pairs
		if (source[0] >> 2== source[1] >> 2 && 
			source[2] >> 2== source[3] >> 2 &&
			source[4] >> 2== source[5] >> 2 &&
			source[6] >> 2== source[7] >> 2 &&
			source[8] >> 2== source[9] >> 2 &&
			source[10] >> 2== source[11] >> 2 &&
			source[12] >> 2== source[13] >> 2) {
			 return 7 * 2;
		}
		
		return -1;
	}

	/**
	 * Recursively removes the first tile and the first tiles one and two kinds above it; kinds 1,
	 * 2, 2, 3, 3, 4 leave 2, 3, 4 and then nothing, giving true.
	 */
	public static boolean isSequenceHand(int[] source) {
		if (source.length == 0) {
			return true;
		}
		int first = source[0] >> 2;
		int matched = 1;
		int[] locations = {0, 0, 0};
		for (int i = 1; i < source.length; ++i) {
			if (matched >= 3) {
				break;
			}
			if (source[i] >> 2== first + matched) {
				locations[matched++] = i;
			}
		}
		if (matched < 3) {
			return false;
		}
		return isSequenceHand(removeTiles(source, locations[0], locations[1], locations[2]));
	}

	/**
	 * Same recursion with three copies of the first tile's kind.
	 */
	public static boolean isTripletHand(int[] source) {
		if (source.length == 0) {
			return true;
		}
		int first = source[0] >> 2;
		int matched = 1;
		int[] locations = {0, 0, 0};
		for (int i = 1; i < source.length; ++i) {
			if (matched >= 3) {
				break;
			}
			if (source[i] >> 2== first) {
				locations[matched++] = i;
			}
		}
		if (matched < 3) {
			return false;
		}
		return isTripletHand(removeTiles(source, locations[0], locations[1], locations[2]));
	}
	
	/**
	 * Flags every scoring id that applies to a decomposed hand and returns them through
	 * collectFlagged. It resets all flags and counters first, then sets dragonPungs, windPungs
	 * and, via countBonusTiles, seatFlowers for updateScores to read.
	 */
	public static int[] collectYaku(int[][] groups, int group_size,
			int[] extra, int extra_count, int discard_count,
			int round_wind, int seat_wind, boolean from_deck,
			boolean concealed, boolean last_token,
			boolean after_kong, boolean last_discard,
			boolean any_open, boolean thirteen_orphans, boolean nine_gates, boolean seven_pairs) {

		resetFlags();
		
		int[] chows = new int[6];
		int[] pairs = new int[9];
		int[] pungs = new int[6];
		int[] quads = new int[6];
		
		int tiaozi = 0, tongzi = 0, wanzi = 0, dragons = 0, winds = 0;
		int chow_count = 0, pair_count = 0, pung_count = 0, quad_count = 0;

		int terminal_pairs = 0;
		int terminal_pungs = 0;
		int terminal_kongs = 0;
		
		boolean special = false;

		// special hands found while checking the win
		if (!special) {
			if (thirteen_orphans) {
				flagYaku(28);
				special = true;
			}
		}
		
		if (!special) {
			if (nine_gates) {
				flagYaku(24);
				special = true;
			}
		}
		
		if (seven_pairs) {
			flagYaku(14);
			special = true;
		}

		if (special) {
			suppressYaku(new int[] {});
		}
		
		boolean done = false;
		int g = 0;
		
		// Same row 0 scan as splitGroups, also counting terminal pairs, pungs and kongs; the scan
		// ends when the next group number is 0 or below.
		while (!done) {
		
			if (groups[0][g] == groups[0][g + 1] &&
				groups[0][g] == groups[0][g + 2] &&
				groups[0][g] == groups[0][g + 3]) {
				quads[quad_count] = groups[1][g];
				if (isTerminal(quads[quad_count])) {
					++terminal_kongs;
				}
				quad_count += 1;
				g += 4;
			} else {
				if (groups[0][g] == groups[0][g + 1] &&
					groups[0][g] == groups[0][g + 2]) {
					if (groups[1][g] >> 2== groups[1][g + 1] >> 2 &&
						groups[1][g + 1] >> 2== groups[1][g + 2] >> 2) {
						pungs[pung_count] = groups[1][g];
						pung_count += 1;
						if (groups[1][g] < 27 * 4) {
							if (isTerminal(pungs[pung_count - 1])) {
								++terminal_pungs;
							}
						}
						g += 3;
					} else {
						if (groups[1][g] < 27 * 4) {
							chows[chow_count] = groups[1][g];
							chow_count += 1;
							g += 3;
						}
					}
				} else {
					if (groups[0][g] == groups[0][g + 1]) {
						pairs[pair_count] = groups[1][g];
						pair_count += 1;
						if (isTerminal(pairs[pair_count - 1])) {
							++terminal_pairs;
						}
						g += 2;
					} else {						
						g += 1;
					}
				}
			}
			
			if (groups[0][g] <= 0) {
				done = true;
			}			
		}
		
		// suitBase sorts each group into winds, dragons or one of the three numbered suits.
		for (int k = 0; k < chow_count; ++k) {
			if (suitBase(chows[k]) == 27) {
				++winds;
			} else if (suitBase(chows[k]) == 31) {
				++dragons;
			} else if (suitBase(chows[k]) == 0) {
				++tiaozi;
			} else if (suitBase(chows[k]) == 9) {
				++tongzi;
			} else if (suitBase(chows[k]) == 18) {
				++wanzi;
			}
		}
		
		for (int k = 0; k < pung_count; ++k) {
			if (suitBase(pungs[k]) == 27) {
				++winds;
			} else if (suitBase(pungs[k]) == 31) {
				++dragons;
			} else if (suitBase(pungs[k]) == 0) {
				++tiaozi;
			} else if (suitBase(pungs[k]) == 9) {
				++tongzi;
			} else if (suitBase(pungs[k]) == 18) {
				++wanzi;
			}
		}
		
		for (int k = 0; k < quad_count; ++k) {
			if (suitBase(quads[k]) == 27) {
				++winds;
			} else if (suitBase(quads[k]) == 31) {
				++dragons;
			} else if (suitBase(quads[k]) == 0) {
				++tiaozi;
			} else if (suitBase(quads[k]) == 9) {
				++tongzi;
			} else if (suitBase(quads[k]) == 18) {
				++wanzi;
			}			
		}
		
 		// Flag 20: no numbered-suit groups and an honor as the last pair.
 		if (tiaozi == 0 && tongzi == 0 && wanzi == 0 && (suitBase(pairs[pair_count - 1]) == 31 || suitBase(pairs[pair_count - 1]) == 27)) {
			flagYaku(20);
			suppressYaku(new int[] {});			
		}
		
		// Flags 27, 19, 18 and 16 cover four wind groups, three wind groups with a wind pair,
		// three dragon groups, and two dragon groups with a dragon pair.
		if (pair_count == 1 && winds == 4) {
			flagYaku(27);
			suppressYaku(new int[] {});
		}
		
		if (pair_count == 1 && winds == 3 && suitBase(pairs[0]) == 27) {
			flagYaku(19);
			suppressYaku(new int[] {});
		}
		
		if (pair_count == 1 && dragons == 3) {
			flagYaku(18);
			suppressYaku(new int[] {});
		}
		
		if (pair_count == 1 && dragons == 2 && suitBase(pairs[0]) == 31) {
			flagYaku(16);
			suppressYaku(new int[] {});
		}

		if (!suppressed[0] || !suppressed[2] || !suppressed[13]) {
			// Only chows flag 2 and suppress 0; pungs mixed with chows flag 0; pungs or kongs
			// without chows flag 13.
			if (pung_count <= 0 && quad_count <= 0 || chow_count != 0) {
				if (quad_count == 0 && pung_count == 0 && chow_count > 0) {
					if (!suppressed[2]) {
						flagYaku(2);
						suppressed[0] = true;
					}
				} else if (pung_count > 0 && chow_count > 0 && !suppressed[0]) {
					flagYaku(0);
				}
			} else {
				flagYaku(13);
			}
		}
		
		if (extra_count == 0) {
			flagYaku(8);
			suppressed[0] = true;
		}

		if (from_deck) {
			flagYaku(1);
			suppressed[0] = true;
		}
		
		if (!suppressed[4]) {
			// Each dragon pung or kong flags 4 and adds one to dragonPungs.
			for (int k = 0; k < pung_count; ++k) {
				if (31 * 4 <= pungs[k] && pungs[k] <= 34 * 4 - 1) {
					flagYaku(4);
					suppressYaku(new int[] {});
					++dragonPungs;
				}
			}

			for (int k = 0; k < quad_count; ++k) {
				if (31 * 4 <= quads[k] && quads[k] <= 34 * 4 - 1) {
					flagYaku(4);
					suppressed[0] = true;
					++dragonPungs;
				}
			}
		}
	
		if (!suppressed[5]) {
			for (int k = 0; k < pung_count; ++k) {
				// A pung or kong of the seat or round wind flags 5 and adds one to windPungs, two
				// when it is both; seat and round wind 0 with a kind 27 pung give 2.
				if (pungs[k] >> 2 == 27 + seat_wind || pungs[k] >> 2== 27 + round_wind) {
					if (pungs[k] >> 2 == 27 + seat_wind && pungs[k] >> 2== 27 + round_wind) {
						++windPungs;
					}
					flagYaku(5);
					suppressed[0] = true;
					++windPungs;
				}	
			}

			for (int k = 0; k < quad_count; ++k) {
				if (quads[k] >> 2 == 27 + seat_wind || quads[k] >> 2== 27 + round_wind) {
					if (quads[k] >> 2 == 27 + seat_wind && quads[k] >> 2== 27 + round_wind) {
						++windPungs;
					}
					flagYaku(5);
					suppressed[0] = true;
					++windPungs;
				}	
			}
		}
		
		// Flag 17 needs no honor groups, a numbered pair, one numbered suit only, and a first pung
		// or chow in the pair's suit.
		if (!suppressed[17] && winds == 0 && dragons == 0 && pairs[0] <= 27 * 4 - 1) {
			if (((tiaozi == 0 && tongzi == 0) || 
					(tiaozi == 0 && wanzi == 0) ||
					(tongzi == 0 && wanzi == 0))
					&& (pung_count > 0 && suitBase(pungs[0]) == suitBase(pairs[0]) || chow_count > 0 && suitBase(chows[0]) == suitBase(pairs[0]))) {
				flagYaku(17);
				suppressed[0] = true;
			} 
		} else if (!suppressed[12] && tiaozi == 0 && tongzi == 0 || tiaozi == 0 && wanzi == 0 || tongzi == 0 && wanzi == 0) {
			if (27 * 4 <= pairs[0] && pairs[0] <= 31 * 4 - 1 || 31 * 4 <= pairs[0] && pairs[0] <= 34 * 4 - 1) {				
				flagYaku(12);	
				suppressed[0] = true;
			} else if (pung_count > 0 && suitBase(pungs[0]) == suitBase(pairs[0]) || chow_count > 0 && suitBase(chows[0]) == suitBase(pairs[0])) {
				flagYaku(12);	
				suppressYaku(new int[] {});
			}
		}
		
		if (last_token) { 
			flagYaku(3);
			suppressed[0] = true;
		}
		
		if (last_discard) {
			flagYaku(6);
			suppressed[0] = true;
		}
		
		if (after_kong) {
			flagYaku(7);
			suppressed[0] = true;
		}	
		
		// No chows and one pair: with honor groups this flags 15, otherwise a terminal pair with
		// all pungs and kongs terminal flags 25.
		if (chow_count == 0 && pair_count == 1 && (terminal_pairs == 1 || suitBase(pairs[pair_count - 1]) == 27 || suitBase(pairs[pair_count - 1]) == 31)
				&& terminal_pungs + terminal_kongs + dragons + winds == pung_count + quad_count) {
			if (dragons + winds > 0) {
				flagYaku(15);
			} else if (terminal_pairs == 1) {
				flagYaku(25);
				suppressYaku(new int[] {});
			}
		} 
		
		// Flag 21 with no discards yet; flag 22 when nobody has declared, one discard was made and
		// the tile did not come from the wall.
		if (discard_count == 0) {
			flagYaku(21);
			suppressed[0] = true;
		}
		
		if (!any_open && discard_count == 1 && !from_deck) {
			flagYaku(22);
			suppressed[0] = true;
		}
		
		if (concealed) {
			flagYaku(29);
			suppressed[0] = true;
		}
		
		// Flag 23 for a concealed hand with four pungs or kongs; flag 26 for four kongs.
		if (concealed && pung_count + quad_count == 4) {
			flagYaku(23);
			suppressYaku(new int[] {});
		}
	
		if (quad_count == 4) {
			flagYaku(26);
			suppressYaku(new int[] {});
		}
		
		// Flags 9, 10 and 11 as countBonusTiles finds them and resets seatFlowers; the seat passed
		// here is (seat_wind + round_wind) % 4.
		countBonusTiles(extra, extra_count, (seat_wind + round_wind) % 4);
		
		return collectFlagged();
	}
}
