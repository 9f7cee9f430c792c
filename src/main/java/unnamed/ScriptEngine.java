/*
 * Runs compiled command scripts read from one resource file: initialize loads the global variable
 * bytes and script 0, and runScript interprets one script's command rows until it ends, returns or
 * is stopped. loadScript fills the shared scripts table on demand, and readOperand stores each
 * operand as a type/value pair, with string operands stored as indexes into a shared string pool.
 * Calls push (script, command index) frames on an eight-entry call stack. Commands that the
 * interpreter does not handle go to the current scene's onEvent with their operand values.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ScriptEngine {

	private static boolean running;
	private static boolean proceed;

	public static byte[] variables;
	private static short[][] callStack;
	private static short currentScript;
	private static short programCounter;
	private static String scriptName;
	private static short[][][] scripts;
	private static byte stackDepth;
	private static short[] arguments;

	private static ObjectList strings = new ObjectList();

	/**
	 * Operand values of types 13 and 14 are indexes into this pool.
	 */
	public static String getString(int index) {
		return (String) strings.elements[index];
	}

	/**
	 * runScript checks this flag before each command, so the current command still finishes.
	 */
	public static void stop() {
		running = false;
	}

	/**
	 * With cmds false it reallocates variables (100 bytes) and the script table; with cmds true an
	 * already loaded script is left as it is. After the global section, an int is read at offset
	 * scr*4 in a table, and that many bytes are then skipped to reach the script's body.
	 */
	private static void loadScript(int scr, boolean cmds) {
		try {
			if (!(cmds && (scripts[scr] != null))) {
				DataInputStream in = SoundTools.createStream(scriptName);
				int globals = in.readShort();
				if (cmds) {
					// The two extra bytes skip the script-count short, which is only read when the
					// table is built.
					globals += 2;
					in.skip(globals);
				} else {
					variables = new byte[100];
					for (int i = 0; i < globals; i++) {
						variables[i] = in.readByte();
					}
					scripts = new short[in.readShort()][][];
				}
				in.skip(scr << 2);
				in.skip(in.readInt());
				short commands = in.readShort();
				scripts[scr] = new short[commands][];
				for (int i = 0; i < commands; i++) {
					short runs = in.readShort();
					short args = (short) in.readByte();
					short index = 0;
					// A condition row holds five shorts per condition (left pair, comparison,
					// right pair) and one trailing jump offset. For example, two conditions give
					// 2+10+1 = 13 shorts, with the jump at index 12. Other rows are [command,
					// count, type0, value0, ...].
					if (runs == -1) {
						scripts[scr][i] = new short[2 + args * 5 + 1];
					} else {
						scripts[scr][i] = new short[2 + (args << 1)];
					}
					scripts[scr][i][index++] = runs;
					scripts[scr][i][index++] = args;
					for (int j = 0; j < args; j++) {
						if (runs == -1) {
							readOperand(in, scripts[scr][i], index);
							index += 2;
							scripts[scr][i][index++] = (short) in.readByte();
						}
						readOperand(in, scripts[scr][i], index);
						index += 2;
					}
					if (runs == -1) {
						scripts[scr][i][index] = in.readShort();
					}
				}
				in.close();
			}
		}
		catch (IOException ioe) {
			SoundTools.showError("GScript.loadScript() error.", ioe);
		}
	}

	/**
	 * Reads variables.length bytes, which is 100 after initialize; variables must already be
	 * allocated.
	 */
	public static void readVariables(DataInputStream in) throws IOException {
		for (int i = 0; i < variables.length; i++) {
			variables[i] = in.readByte();
		}
	}

	/**
	 * Writes two shorts at dst[index]: the operand type byte, then its value. Types this switch
	 * does not list store a value of 0.
	 */
	private static void readOperand(DataInputStream in, short[] dst, int index) throws IOException {
		short buf = 0;
		byte opType = in.readByte();
		switch (opType) {
			case 13:
			case 14:
				StringBuffer s = new StringBuffer("");
				short len = in.readShort();
				for (int i = 0; i < len; i++) {
					s.append(in.readChar());
				}
				String str;
				for (int i = 0; i < strings.size; i++) {
					str = (String) strings.elements[i];
					// reuse a slot freed by an unloaded script
					if ((str != null) && str.equals("")) {
						strings.elements[i] = s.toString();
						dst[index++] = (short) opType;
						dst[index++] = (short) i;
						return;
					}
				}
				strings.add(s.toString());
				buf = (short) (strings.size - 1);
				break;
			case 10:
			case 11:
			case 12:
			case 17:
				buf = in.readShort();
				break;
			case 15:
			case 16:
			case 18:
				buf = (short) in.readByte();
				break;
			default:
				break;
		}
		dst[index++] = (short) opType;
		dst[index] = buf;
	}

	public static void writeVariables(DataOutputStream out) throws IOException {
		for (int i = 0; i < variables.length; i++) {
			out.writeByte(variables[i]);
		}
	}

	public static void clearVariables() {
		for (int i = 0; i < variables.length; i++) {
			variables[i] = 0;
		}
	}

	/**
	 * Each command row is nulled, and the string pool, arguments, variables and call stack are
	 * dropped. A new eight-frame stack is then set up and script 0 is loaded with cmds false,
	 * which rebuilds variables and the script table.
	 */
	public static void initialize(String file) {
		if (scripts != null) {
			for (int i = 0; i < scripts.length; i++) {
				if (scripts[i] != null) {
					for (int j = 0; j < scripts[i].length; j++) {
						scripts[i][j] = null;
					}
				}
			}
		}
		ObjectList stringBuf = strings;
		for (int i = 0; i < stringBuf.size; i++) {
			stringBuf.elements[i] = null;
		}
		stringBuf.size = 0;
		arguments = null;
		variables = null;
		if (callStack != null) {
			for (int i = 0; i < callStack.length; i++) {
				callStack[i] = null;
			}
			callStack = null;
		}
		scriptName = file;
		short[][] calls = new short[8][2];
		callStack = calls;
		stackDepth = 0;
		currentScript = 0;
		programCounter = 0;
		loadScript(currentScript, false);
		arguments = new short[8];
		running = true;
		proceed = true;
	}

	/**
	 * Restores the caller's script and the index of its call command; callers then add one to move
	 * past that call.
	 */
	private static void returnFromCall() {
		stackDepth--;
		currentScript = callStack[stackDepth][0];
		programCounter = callStack[stackDepth][1];
	}

	public static void runScript(int scr) {
		running = true;
		proceed = true;
		currentScript = (short) scr;
		programCounter = 0;
		if (scripts[currentScript] == null) {
			loadScript(currentScript, true);
		}
		// Runs until stop, a halt, a return at depth zero, or the end of the base script.
		while (running && proceed && (programCounter < scripts[currentScript].length)) {
			if ((programCounter >= 0) && (programCounter < scripts[currentScript].length)) {
				short command = scripts[currentScript][programCounter][0];
				if (!(command == -1)) {
					short operands = scripts[currentScript][programCounter][1];
					arguments = new short[operands];
					// Operand values sit at odd indexes 3, 5, 7 and so on, after each type short.
					short index = 3;
					for (int i = 0; i < operands; i++) {
						arguments[i] = scripts[currentScript][programCounter][index];
						index += 2;
					}
				}
				switch (command) {
					case -7:
						// Index 1 holds the operand count. Only counts 2 (assign) and 4
						// (arithmetic) change the target; index 3 is the target variable, and
						// operands of type 10 are read from variables.
						short globalAction = scripts[currentScript][programCounter][1];
						if ((globalAction < 2) || (globalAction > 4)) {
							break;
						}
						short globalIndex = scripts[currentScript][programCounter][3];
						short globalValue;
						short globalValue2;
						switch (globalAction) {
							case 2:
								if (scripts[currentScript][programCounter][4] == 10) {
									globalValue = (short) variables[scripts[currentScript][programCounter][5]];
								} else {
									globalValue = scripts[currentScript][programCounter][5];
								}
								variables[globalIndex] = (byte) globalValue;
								break;
							case 4:
								if (scripts[currentScript][programCounter][4] == 10) {
									globalValue = (short) variables[scripts[currentScript][programCounter][5]];
								} else {
									globalValue = scripts[currentScript][programCounter][5];
								}
								short arithmeticType = scripts[currentScript][programCounter][7];
								if (scripts[currentScript][programCounter][8] == 10) {
									globalValue2 = (short) variables[scripts[currentScript][programCounter][9]];
								} else {
									globalValue2 = scripts[currentScript][programCounter][9];
								}
								switch (arithmeticType) {
									case 6:
										// Results are capped at 100 before the byte cast, so for
										// example 40 + 70 = 110 stores 100.
										variables[globalIndex] = (byte) Math.min(100, globalValue + globalValue2);
										break;
									case 7:
										variables[globalIndex] = (byte) Math.min(100, globalValue - globalValue2);
										break;
									case 8:
										variables[globalIndex] = (byte) Math.min(100, globalValue * globalValue2);
										break;
									case 9:
										variables[globalIndex] = (byte) Math.min(100, globalValue / globalValue2);
										break;
									default:
										break;
								}
								break;
							default:
								break;
						}
						// The target is capped at 100 again, including for count 3, which skips
						// the inner switch.
						variables[globalIndex] = (byte) Math.min(100, variables[globalIndex]);
						break;
					case -6:
						// Unloads a script: the strings it references are marked "" for reuse and
						// its row table is cleared, so the next call reloads it from the file.
						short scriptId = arguments[0];
						if (scripts[scriptId] != null) {
							for (int i = 0; i < scripts[scriptId].length; i++) {
								if (scripts[scriptId][i][0] >= 0) {
									short ops = scripts[scriptId][i][1];
									for (int j = 0; j < ops; j++) {
										short operandType = scripts[scriptId][i][2 + (j << 1)];
										if ((operandType == 13) || (operandType == 14)) {
											short stringIndex = scripts[scriptId][i][3 + (j << 1)];
											strings.elements[stringIndex] = "";
										}
									}
								}
							}
							scripts[scriptId] = null;
						}
						break;
					case -5:
						loadScript(arguments[0], true);
						break;
					case -4:
						stackDepth = 0;
						programCounter = (short) scripts[currentScript].length;
						running = false;
						break;
					case -3:
						if (stackDepth > 0) {
							returnFromCall();
						} else {
							running = false;
							// With running now false, continue leaves the loop without advancing.
							continue;
						}
						break;
					case -2:
						// The saved index is the call command itself; the return path adds one
						// afterwards.
						callStack[stackDepth][0] = currentScript;
						callStack[stackDepth][1] = programCounter;
						stackDepth++;
						currentScript = arguments[0];
						programCounter = 0;
						loadScript(currentScript, true);
						// Skips the increment so that the callee starts at command 0.
						continue;
					case -1:
						short conditions = scripts[currentScript][programCounter][1];
						// Every condition must hold for control to fall through to the next
						// command. At the first false one, the trailing offset is added, and the
						// later increment adds one more: from index 5 with offset 3, the next
						// command is 9.
						for (int i = 0; i < conditions; i++) {
							short leftType = scripts[currentScript][programCounter][2 + (i * 5)];
							short left = scripts[currentScript][programCounter][2 + (i * 5) + 1];
							short conditionType = scripts[currentScript][programCounter][2 + (i * 5) + 2];
							short rightType = scripts[currentScript][programCounter][2 + (i * 5) + 3];
							short right = scripts[currentScript][programCounter][2 + (i * 5) + 4];
							if (leftType == 10) {
								left = variables[left];
							}
							if (rightType == 10) {
								right = variables[right];
							}
							boolean statement = false;
							switch (conditionType) {
								case 10:
									statement = (left == right);
									break;
								case 11:
									statement = (left != right);
									break;
								case 12:
									statement = (left < right);
									break;
								case 13:
									statement = (left > right);
									break;
								case 14:
									statement = (left <= right);
									break;
								case 15:
									statement = (left >= right);
									break;
								default:
									break;
							}
							if (!statement) {
								int step = scripts[currentScript][programCounter].length - 1;
								programCounter += scripts[currentScript][programCounter][step];
								break;
							}
						}
						break;
					default:
						// Any other command value goes to the scene together with the operands
						// just copied into arguments.
						proceed = true;
						GameWorld.getScene().onEvent(command, arguments);
						break;
				}
				programCounter++;
				// When a called script runs off its end, this acts like a return and resumes after
				// the caller's call command. This repeats through nested callers that also end on
				// that command. At depth zero, the run stops.
				while (programCounter == scripts[currentScript].length) {
					if (stackDepth > 0) {
						returnFromCall();
						programCounter++;
					} else {
						running = false;
						break;
					}
				}
			}
		}
	}
}
