package BrisaNix;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public class MyPlugin extends JavaPlugin implements Listener, CommandExecutor {

	// Plugin description
	private static PluginDescriptionFile pdfFile = null;
	
	// Logger
	private static Logger logger = null;
	
	// Properties
	private static Properties props = new Properties();
	
	// SQL Database
	private static String dbName = "Quillmoor.db";
	
	// The world! (sort of a stand-in)
	private static World globalWorld = null;
	
	// Device owner mapped to the players they have allowed to tamper with their devices
	private static Map<UUID, List<UUID>> allowMap = new HashMap<UUID, List<UUID>>();
	
	
    @Override
    public void onEnable() {
        
    	// Plugin info
    	pdfFile = getDescription();
    	getServer().getPluginManager().registerEvents(this, this);
    	
    	// Logger
    	logger = Logger.getLogger("Minecraft");
    	logger.info("[" + pdfFile.getName() + "] Protects players' redstone devices from tampering.  Does not prevent their removal; use a grief protection plugin for that. ");
    	
    	// Stand-in for global world (consider refactoring and passing world into the call tree).
    	if (getServer().getWorld("world") == null) {
    		// Every loaded world is logged. If no world is named "world", globalWorld falls back
    		// to the first loaded world. With no worlds at all it stays null.
    		boolean searching = true;
    		List<World> worlds = getServer().getWorlds();
    		if (worlds.size() > 0) {
    			for (int worldIx = 0; worldIx < worlds.size(); worldIx ++) {
    				globalWorld = worlds.get(worldIx);
    				logger.info("[" + pdfFile.getName() + "] Found world '" + globalWorld.getName() + "' (" + globalWorld.getSeed() + "). ");
    				if (globalWorld.getName().trim().equalsIgnoreCase("world")) {
    					searching = false;
    				}
    			}
    			if (searching) {
        			// Did not find world with target name
    				logger.info("[" + pdfFile.getName() + "] Could not find the world!  Strange_Things(tm) may happen! ");
    				// Choose the first one
    				globalWorld = worlds.get(0);
    			}
    		} else {
    			// No worlds
        		logger.info("[" + pdfFile.getName() + "] Could not find any worlds!  How is this possible? ");
    		}
    	} else {
    		// The one we all need (and deserve)
    		globalWorld = getServer().getWorld("world");
    	}
    	
    	// Properties
    	String fileName = pdfFile.getName() + ".properties";
    	getProperties(fileName);
    	
    	// SQL Database
    	sqlInit(dbName);
    }
    
    
    // This method loads properties from a properties file
    private void getProperties(String fileName) {
        
    	InputStream input = null;
    	// First, try to read it
    	try {
    		// A relative name resolves against the server process's working directory. When the
    		// file is missing, the catch writes it from the current props and the final save
    		// writes it again.
    		input = new FileInputStream(fileName);
    		
    		// load a properties file
    		props.load(input);
    		
    	} catch(FileNotFoundException ok) {
    		// File not found, so write a new one
    		saveProperties(fileName);
    	} catch(IOException oops) {
			// A read error is only logged. The save below still runs and rewrites the file from
			// whatever props holds at that point.
			logger.info("[" + pdfFile.getName() + "] Error reading properties file '" + fileName + "'. " );
    		oops.printStackTrace(System.err);
    	} finally{
			if (input != null) {
				try {
					input.close();
				} catch (IOException oops) {
		    		oops.printStackTrace(System.err);
				}
			}
    	}

    	// If the property file did not exist, now it will
    	// If the property file was read but had corrupted entries, now they will be corrected
    	saveProperties(fileName);
    	
    } // getProperties

    
    // This method writes /re-writes the properties file
    private void saveProperties(String fileName) {
        
    	OutputStream output = null;
    	// Try to write it
    	try {
    		// FileOutputStream truncates an existing file before store writes to it, so a failed
    		// store can leave the file empty or partial.
    		output = new FileOutputStream(fileName);
    		
    		// Save the properties file
    		props.store(output, null);
    		
    	} catch(IOException oops) {
			logger.info("[" + pdfFile.getName() + "] Error writing properties file '" + fileName + "'. " );
    		oops.printStackTrace(System.err);
    	} finally {
			if(output != null) {
    			try {
    				output.close();
    			} catch(IOException oops) {
		    		oops.printStackTrace(System.err);
    			}
    		}
    	}
    	
    } // saveProperties

    
    // This method initializes the SQL database.
    private void sqlInit(String dbName) {
    	
    	// Open a connection
    	Connection connection = sqlOpen(dbName);
    	PreparedStatement statement = null;
    	
    	// If sqlOpen returned null, prepareStatement throws NullPointerException, which the catch
    	// below logs. In the table, player and world hold hex-encoded UUID strings, locx and locz
    	// are written as longs, and locy is written as an int.
    	try {
    		// Create the necessary table(s). 
    		statement = connection.prepareStatement("create table if not exists device (player varchar(255), world varchar(255), locx long, locy int, locz long);  ");
        	sqlUpdate(connection, statement);
    		
    	} catch(Exception oops) {
			logger.info("[" + pdfFile.getName() + "] Exception: '" + oops.getMessage() + "'. " );
    		oops.printStackTrace(System.err);
    	} finally {
    		sqlClose(connection);
    	}
    }
    
    
    // This method opens the SQL database (always the static dbName; the parameter is unused).
    private Connection sqlOpen(String dbNname) {
    	
    	Connection connection = null;
    	
    	// Loading the driver class registers it with DriverManager. Every call opens a new
    	// connection that the caller must pass to sqlClose. The result is null on any failure.
    	// SQLite creates the file if it is absent, relative to the process's working directory.
    	try {
    		// Register JDBC driver
    		Class.forName("org.sqlite.JDBC");
    		
    		// Open/create the database file and get connection to it
    		connection = DriverManager.getConnection("jdbc:sqlite:" + dbName);
    		
    	} catch(ClassNotFoundException oops) {
			logger.info("[" + pdfFile.getName() + "] You need the SQLite JBDC library.  DuckDuckGo it. " );
    		oops.printStackTrace(System.err);
    	} catch (SQLException oops) {
			logger.info("[" + pdfFile.getName() + "] SQL Exception: '" + oops.getErrorCode() + "'. " );
			oops.printStackTrace();
    	} catch(Exception oops) {
			logger.info("[" + pdfFile.getName() + "] Exception: '" + oops.getMessage() + "'. " );
    		oops.printStackTrace(System.err);
    	}
    	
    	return connection;
    }
    
    
    // This method queries the SQL database.
    private ResultSet sqlQuery(Connection connection, PreparedStatement statement) {
    	
    	ResultSet data = null;
    	
    	try {
    		
    		// The result is null on failure. Callers then throw on data.next() and end up in their
    		// generic catch.
    		data = statement.executeQuery();
    		
    	} catch (SQLException oops) {
			logger.info("[" + pdfFile.getName() + "] SQL Exception: '" + oops.getErrorCode() + "'. " );
			oops.printStackTrace();
    	} catch(Exception oops) {
			logger.info("[" + pdfFile.getName() + "] Exception: '" + oops.getMessage() + "'. " );
    		oops.printStackTrace(System.err);
    	}
    	
    	return data;
    }

    
    // This method updates the SQL database, e.g. inserting or removing data.
    private void sqlUpdate(Connection connection, PreparedStatement statement) {
    	
    	try {
    		
    		statement.executeUpdate();
    		
    	} catch (SQLException oops) {
			logger.info("[" + pdfFile.getName() + "] SQL Exception: '" + oops.getErrorCode() + "'. " );
			oops.printStackTrace();
    	} catch(Exception oops) {
			logger.info("[" + pdfFile.getName() + "] Exception: '" + oops.getMessage() + "'. " );
    		oops.printStackTrace(System.err);
    	}
    }
    
    
    // This method closes the SQL database.
    private void sqlClose(Connection connection) {
    	
    	// A null connection from a failed sqlOpen is ignored, so callers can close in finally
    	// without checking.
    	if (connection != null) {
	    	try {
	    		connection.close();
	    	} catch (SQLException oops) {
				logger.info("[" + pdfFile.getName() + "] SQL Exception: '" + oops.getErrorCode() + "'. " );
				oops.printStackTrace();
	    	} catch(Exception oops) {
				logger.info("[" + pdfFile.getName() + "] Exception: '" + oops.getMessage() + "'. " );
	    		oops.printStackTrace(System.err);
	    	}
    	}
    	
    }
    
    
    // This method finds/replaces in a string, matching case-insensitively.
    private String stringFindReplace(String inString, String fromString, String toString) {
    	
    	StringBuilder outString = new StringBuilder("");
    	int toIndex = 0;
    	
    	// Matching is case-insensitive, non-overlapping and left to right. Near the end the snip
    	// is shorter than fromString and cannot match. Example: "NOTE_BLOCK" with "_" replaced by
    	// " " gives "NOTE BLOCK".
    	for (int stringIndex = 0; stringIndex < inString.length(); stringIndex ++) {
    		
    		// Snip a portion of the string equal to the "fromString" lingth
    		toIndex = stringIndex + fromString.length();
    		if (toIndex > inString.length()) {
    			toIndex = inString.length();
    		}
    		String snip = inString.substring(stringIndex, toIndex);
    		
    		// Check for a match
    		if (snip.equalsIgnoreCase(fromString)) {
    			// It's a match, so append the "toString" instead
    			outString.append(toString);
    			// Advance tne "from" pointer past the length of "fromString"
        		stringIndex += fromString.length();
        		stringIndex --;		// back up one because the for loop increments it again
    		} else {
    			// Not a match, so append only the current character
    			outString.append(inString.charAt(stringIndex));
    		}
    	}
    	
    	return outString.toString();
    }
    
    
    // This method hex encodes text, so that it can be JSON or SQL or whatever.
    private static String hexEncode(String textValue) {
    	char[] chars = textValue.toCharArray();
    	String hex = "#";
    	
    	try {
	    	for (int ix=0; ix < chars.length; ix++) {
	    		// Integer.toHexString writes no leading zeros, so the digit count depends on the
	    		// character: "3f" becomes "#3366", but a character below 0x10 gives one digit and
	    		// one above 0xff gives three or four. UUID strings hold only hex digits and '-',
	    		// which always encode to two digits.
	    		hex += Integer.toHexString(chars[ix]);
	    	}
    	} catch(Exception oops) {
    		return "#00";
    	}
    	
    	return hex;
    }
    

    // This method decodes data that has previously been hex encoded.
    private static String hexDecode(String hexValue) {
    	String textValue = "";

    	if (hexValue.startsWith("#")) {

    		// Reads two hex digits per character, so it only reverses hexEncode when every
    		// character was encoded as exactly two digits. An odd-length tail makes substring
    		// throw and the method returns a single space. Input without a leading "#" yields an
    		// empty string.
    		for (int ix=1; ix < hexValue.length(); ix +=2) {
    			try {
    				textValue += (char)Integer.parseInt(hexValue.substring(ix, ix + 2), 16);
        		} catch(Exception oops) {
        			return " ";
        		}
    		}
    		
    	}

    	return textValue;
    }
    

    // This method returns True if the argument is numeric.
    public boolean isNumeric(String string) {
    	// Double.parseDouble accepts "1e3", "NaN", "Infinity" and surrounding whitespace, so
    	// all of these count as numeric. A null argument throws NullPointerException, which is
    	// not caught here.
    	try {
    	    Double.parseDouble(string);
    	} catch (NumberFormatException nfe) {
    	    return false;
    	}

    	return true;
    }

    
    // Convenience method for getting a uuid by name.
    private UUID getUuidFromPlayerName(String name) {
    	
    	UUID uuid = null;
    	// The online player is tried first. Otherwise the first offline player whose name matches,
    	// ignoring case, wins. The result is null when no player matches.
    	if ((getServer().getPlayer(name) != null) && (getServer().getPlayer(name).getUniqueId() != null)) {
    		uuid = getServer().getPlayer(name).getUniqueId();
    	} 
    	
    	if (uuid == null) {
    		// Then the player might be offline
    		OfflinePlayer[] offlinePlayers = getServer().getOfflinePlayers();
    		for (int playerIndex = 0; (playerIndex < offlinePlayers.length) && (uuid == null); playerIndex ++) {
    			// The name has to match (ignoring case)
    			if ((offlinePlayers[playerIndex].getName() != null) && offlinePlayers[playerIndex].getName().equalsIgnoreCase(name)) {
    				uuid = offlinePlayers[playerIndex].getUniqueId();
    			}
    		}
    	}
    	
		return uuid;
	}
    
    
    // Convenience method for getting a name by uuid.
    private String getNameFromPlayerUuid(UUID uuid) {
    	
    	String name = null;
    	// The result is null when neither an online nor an offline player has this UUID, and
    	// callers insert it into messages as it is.
    	if ((getServer().getPlayer(uuid) != null) && (getServer().getPlayer(uuid).getName() != null) && (getServer().getPlayer(uuid).getName().length() > 0)) {
    		name = getServer().getPlayer(uuid).getName();
    	} 
    	
    	OfflinePlayer[] offlinePlayers = getServer().getOfflinePlayers();
    	int playerIndex = 0;
    	if (name == null) {
    		// Then the player might be offline
    		for (playerIndex = 0; (playerIndex < offlinePlayers.length) && (name == null); playerIndex ++) {
    			if (offlinePlayers[playerIndex].getUniqueId().equals(uuid)) {
    				name = offlinePlayers[playerIndex].getName();
    			}
    		}
    	} else if (name.length() == 0) {
    		// The player could be offline
    		for (playerIndex = 0; (playerIndex < offlinePlayers.length) && (name == null); playerIndex ++) {
    			if (offlinePlayers[playerIndex].getUniqueId().equals(uuid)) {
    				name = offlinePlayers[playerIndex].getName();
    			}
    		}
    	}
    	
		return name;
	}
    
	
    // This method determines if a Material is a device worth protecting 
    // (e.g. a redstone component or anything else that can be tampered with)
    private boolean device(Material thing) {
		// Command block, redstone, etc.
		if (thing.equals(Material.COMMAND_BLOCK)) {
			return true;
		} else if (thing.equals(Material.CHAIN_COMMAND_BLOCK)) {
			return true;
		} else if (thing.equals(Material.COMMAND_BLOCK_MINECART)) {
			return true;
		} else if (thing.equals(Material.REPEATING_COMMAND_BLOCK)) {
			return true;
		} else if (thing.equals(Material.COMPARATOR)) {
			return true;
		} else if (thing.equals(Material.REPEATER)) {
			return true;
		} else if (thing.equals(Material.NOTE_BLOCK)) {
			return true;
		} else if (thing.equals(Material.JUKEBOX)) {
			return true;
		} else if (thing.equals(Material.COMMAND_BLOCK)) {
			return true;
		}
		
		return false;
	}
    
    
    // This method checks if the player is wielding an OP stick
    private boolean opStick(Player player) {
    	boolean stick = false;

    	// A debug stick in either hand counts.
    	if (player.getInventory().getItemInMainHand().getType().equals(Material.DEBUG_STICK)) {
    		stick = true;
    	} else if (player.getInventory().getItemInOffHand().getType().equals(Material.DEBUG_STICK)) {
    		stick = true;
    	}
    	
    	return stick;
    }
    

    // This event is triggered when a user issues a command.
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {

    	// Only the label "device" is handled. Returning false for other labels lets Bukkit show
    	// the command's usage. Senders that are not players get true and no reply.
    	if (label.equalsIgnoreCase("device")) {

    		// Only players can use /DEVICE
    		if (sender instanceof Player) {
    			Player player = (Player)sender;
    			if (args.length > 0) {
        			if (args[0].equalsIgnoreCase("help")) {
                		player.sendMessage("<DEVICE> Device allows you to give permission to other players to "
                				+ "tamper with your redstone devices such as repeaters, comparators, etc.  Issue /DEVICE ALLOW "
                				+ "[PLAYER] to allow another player to tamper with your devices.  The permission lasts only "
                				+ "until you leave the game.  Issue /DEVICE SHOW to reveal your nearby devices to you. ");

                	} else if (args[0].equalsIgnoreCase("allow")) {
                		// Let all your besties tamper with your devices
                		if (args.length > 1) {

                			// Check that the named playename actually exists
                			UUID uuid = getUuidFromPlayerName(args[1]);
                			if (uuid == null) {
                        		player.sendMessage("<DEVICE> Player '" + args[1] + "' does not exist. ");

                			} else {
                    			// Does exist, so determine if current is Ok.
                				if (player.getUniqueId().equals(uuid)) {
                            		player.sendMessage("<DEVICE> You are already allowed to tamper with your own devices. ");

                				} else {
                					// allowMap holds one list per owner. The scan below keeps each
                					// allowed UUID in a list at most once.
                					if (allowMap.size() > 0) {
                						if (allowMap.containsKey(player.getUniqueId())) {
                    						List<UUID> allowList = allowMap.get(player.getUniqueId());
                    						boolean allowFound = false;
                    						for (int allowIndex = 0; (allowIndex < allowList.size()) && (! allowFound); allowIndex ++) {
                    							if (allowList.get(allowIndex).equals(uuid)) {
                    								allowFound = true;
                    							}
                    						}
                    						if (allowFound) {
                                        		// The name comes from getNameFromPlayerUuid and can
                                        		// be null if the UUID matches no known player.
                                        		player.sendMessage("<DEVICE> You have already allowed player '" + getNameFromPlayerUuid(uuid) + "' to tamper with your devices. ");

                    						} else {
                    							allowList.add(uuid);
                    							// The list is changed in place, so this replace only
                    							// stores the same reference again.
                    							allowMap.replace(player.getUniqueId(), allowList);
                                        		player.sendMessage("<DEVICE> You have allowed player '" + getNameFromPlayerUuid(uuid) + "' to tamper with your devices.  This permission will continue until you leave the game.  Issue /DEVICE LIST to see all players you have allowed to tamper with your devices. ");
                    						}

                						} else {
                    						List<UUID> allowList = new ArrayList<UUID>();
                   							allowList.add(uuid);
                   							allowMap.put(player.getUniqueId(), allowList);
                                    		player.sendMessage("<DEVICE> You have allowed player '" + getNameFromPlayerUuid(uuid) + "' to tamper with your devices.  This permission will continue until you leave the game.  Issue /DEVICE LIST to see all players you have allowed to tamper with your devices. ");
                						}
                						
                					} else {
                						// First player
						        		List<UUID> allowList = new ArrayList<UUID>();
						        		allowList.add(uuid);
						        		allowMap.put(player.getUniqueId(), allowList);
                                		player.sendMessage("<DEVICE> You have allowed player '" + getNameFromPlayerUuid(uuid) + "' to tamper with your devices.  This permission will continue until you leave the game.  Issue /DEVICE LIST to see all players you have allowed to tamper with your devices. ");
                					}
                				}
                			}
                			
                		} else {
                    		player.sendMessage("<DEVICE> Please name the player you wish to allow, for example /DEVICE ALLOW [PLAYER] . ");
                		}

                	} else if (args[0].equalsIgnoreCase("show")) {

						// Show all your devices
                		UUID uuid = player.getUniqueId();
                		
                		// Open a connection
                		Connection connection = sqlOpen(dbName);
    					try {
    						
    						// Collect the locations of the player's devices
                    		List<Location> particleList = new ArrayList<Location>();
                    		Location location = null;
                    		PreparedStatement statement = null;
                    		statement = connection.prepareStatement("select * from device where player=?; ");
                			// The owner column holds the hex-encoded UUID, so the key is encoded
                			// before comparison.
                			statement.setString(1, hexEncode(uuid.toString()));
                    		ResultSet data = sqlQuery(connection, statement);
                            while (data.next()) {
                            	// A particle effect object
                            	location = player.getLocation();
                            	// The world is rebuilt from the stored hex-encoded world UUID.
                            	// getWorld returns null for a world that is not loaded.
                            	location.setWorld(getServer().getWorld(UUID.fromString(hexDecode(data.getString("world")))));
                            	// Adding 0.5 to X and Z centres the particle over the block, and
                            	// 1.5 on Y places it half a block above the block's top face.
                            	location.setX(data.getFloat("locx") + 0.5);
                    			location.setY(data.getInt("locy") + 1.5);
                    			location.setZ(data.getFloat("locz") + 0.5);
                    			particleList.add(location);
                            }
                    		
                            // Show the particles, even if there are none
                    		Location[] particleLocation = new Location[particleList.size()];
                    		particleList.toArray(particleLocation);
                            particleClock(player, particleLocation, 60);
    						
    					} catch (SQLException oops) {
    						logger.severe("[" + pdfFile.getName() + "] SQL Exception: '" + oops.getErrorCode() + "'. " );
    						oops.printStackTrace();
    					} catch(Exception oops) {
    						logger.severe("[" + pdfFile.getName() + "] Exception: '" + oops.getMessage() + "'. " );
    			    		oops.printStackTrace(System.err);
    					} finally {
    			    		
    						sqlClose(connection);
    					}
            		
                	} else if (args[0].equalsIgnoreCase("list")) {
                		// Who are you trusting with your device keys?
                		if (allowMap.size() > 0) {
    						if (allowMap.containsKey(player.getUniqueId())) {
        						List<UUID> allowList = allowMap.get(player.getUniqueId());
        						// Because revoke removes empty lists, an owner found in the map
        						// always has entries to list.
        						if (allowList.size() > 0) {
                    				String output = "You have allowed the following players to tamper with your devices: ";
								    for (int allowIndex=0; allowIndex < allowList.size(); allowIndex ++) {
								    	if (allowIndex > 0) {
								    		output += ",\n " + getNameFromPlayerUuid(allowList.get(allowIndex));
								    	} else {
								    		output += "\n " + getNameFromPlayerUuid(allowList.get(allowIndex));
								    	}
								    }
	                        		player.sendMessage("<DEVICE> " + output + ".  \n Issue /DEVICE REVOKE [PLAYER] to revoke a player from opening your devices. ");
	                				return true;
        						}
    						} else {
                        		player.sendMessage("<DEVICE> You have not allowed any other players to tamper with your devices. ");
    						}
                		} else {
                    		player.sendMessage("<DEVICE> You have not allowed any other players to tamper with your devices. ");
                		}
                		
                	} else if (args[0].equalsIgnoreCase("revoke")) {
                		// Revoke tampering permission that's been granted in past
                		if (args.length > 1) {

                			// Check that the named playename actually exists
                			UUID uuid = getUuidFromPlayerName(args[1]);
                			if (uuid == null) {
                        		player.sendMessage("<DEVICE> Player '" + args[1] + "' does not exist. ");

                			} else {
                    			// Does exist, so determine if current is Ok.
                				if (player.getUniqueId().equals(uuid)) {
                            		player.sendMessage("<DEVICE> You may not revoke your access to your own devices. ");

                				} else {
                					if ((allowMap.size() > 0) && (allowMap.containsKey(player.getUniqueId()))) {
                						List<UUID> allowList = allowMap.get(player.getUniqueId());
                						if (allowList.size() > 0) {
                            				boolean allowFound = false;
                            				// allow never adds the same UUID twice, so at most one
                            				// entry matches and removing by index inside the loop
                            				// affects only that entry.
                            				for (int allowIndex = 0; allowIndex < allowList.size(); allowIndex ++) {
                            					if (allowList.get(allowIndex).equals(uuid)) {
                            						allowFound = true;
                            						allowList.remove(allowIndex);
                            					}
                            				}
                            				if (allowFound) {
                    							// A list is removed once it is empty, so any owner
                    							// key in allowMap maps to a non-empty list.
                    							if (allowList.size() > 0) {
                    								allowMap.replace(player.getUniqueId(), allowList);
                    							} else {
                									allowMap.remove(player.getUniqueId());
                    							}
                								player.sendMessage("<DEVICE> Player '" + getNameFromPlayerUuid(uuid) + "' may no longer open your devices. ");
                        						return true;

                            				} else {
                								player.sendMessage("<DEVICE> You have not allowed player '" + getNameFromPlayerUuid(uuid) + "' to tamper with your devices recently. ");
                        						return true;
                            				}
                						}
                					}
                					// An owner who has allowed no one has not allowed this player either
                					player.sendMessage("<DEVICE> You have not allowed player '" + getNameFromPlayerUuid(uuid) + "' to tamper with your devices recently. ");
                				}
                			}
                			
                		} else {
                    		player.sendMessage("<DEVICE> Please name the player you wish to allow, for example /DEVICE ALLOW [PLAYER] . ");
                		}

                	} else if (args[0].equalsIgnoreCase("op")) {
                		// Commands for the OPs
                		if (player.isOp()) {
                    		// Check for another command argument
                    		if (args.length > 1) {
                    			if (args[1].equalsIgnoreCase("help")) {
            						player.sendMessage("<DEVICE> Issue /DEVICE OP SHOW [PLAYER] to see what devices that player owns. ");
            						
                    			} else if (args[1].equalsIgnoreCase("show")) {
                            		if (args.length > 2) {
                    					// Check that the named playename actually exists
                    					UUID uuid = getUuidFromPlayerName(args[2]);
                    					if (uuid == null) {
                    						player.sendMessage("<DEVICE> Player '" + args[2] + "' not found. ");
                    						
                    					} else {
                                    		// Open a connection
                                    		Connection connection = sqlOpen(dbName);
                        					// The return inside try still runs finally, so the
                        					// connection is closed on every path.
                        					try {
                            					List<Location> particleList = new ArrayList<Location>();
                            					Location location = null;
                                        		PreparedStatement statement = null;
                                        		
                                    			// Check for any devices owned by the otherPlayer
                            		    		statement = connection.prepareStatement("select * from device where player=?; ");
                                    			statement.setString(1, hexEncode(uuid.toString()));
                                        		ResultSet data = sqlQuery(connection, statement);
                                                while (data.next()) {
                                                	// A particle effect object
                                                	location = player.getLocation();
                                                	location.setWorld(getServer().getWorld(UUID.fromString(hexDecode(data.getString("world")))));
                                                	location.setX(data.getFloat("locx") + 0.5);
                                        			location.setY(data.getInt("locy") + 1.5);
                                        			location.setZ(data.getFloat("locz") + 0.5);
                                        			particleList.add(location);
                                                }
                                                
                                                // Show the particles, even if there are none
                                        		Location[] particleLocation = new Location[particleList.size()];
                                        		particleList.toArray(particleLocation);
                                                particleClock(player, particleLocation, 60);
                                                return true;
                                                
                        					} catch (SQLException oops) {
                        						logger.severe("[" + pdfFile.getName() + "] SQL Exception: '" + oops.getErrorCode() + "'. " );
                        						oops.printStackTrace();
                        					} catch(Exception oops) {
                        						logger.severe("[" + pdfFile.getName() + "] Exception: '" + oops.getMessage() + "'. " );
                        			    		oops.printStackTrace(System.err);
                        						return true;
                        					} finally {
                        			    		
                        						sqlClose(connection);
                        					}
                    					}
                            			
                            		} else {
                						player.sendMessage("<DEVICE> Issue /DEVICE OP SHOW [PLAYER] to see what devices that player owns. ");
                            		}

                				} else {
            						player.sendMessage("<DEVICE> /DEVICE OP commands let OPs administer device protections. ");
                				}

            				} else {
        						player.sendMessage("<DEVICE> /DEVICE OP commands let OPs administer device protections. ");
            				}

                		} else {
	                		player.sendMessage("<CHUNK> You are not OP. ");   
                		}                		
                		
                	} else {
                		// Arg invalid
                		player.sendMessage("<DEVICE> We do not know the meaning of '" + args[0] + "'. ");   
                	}
    				
    			} else {
    				// No args provided
            		player.sendMessage("<DEVICE> Device allows you to give permission to other players to "
            				+ "tamper with your redstone devices such as repeaters, comparators, etc.  Issue /DEVICE ALLOW "
            				+ "[PLAYER] to allow another player to tamper with your devices.  The permission lasts only "
            				+ "until you leave the game.  ");
    			}
    		}
    		
            return true;
    	}

    	return false;
    }

    
	// This method shows particles at the device locations every 10 ticks, count times
	private void particleClock(Player player, Location[] particleLocation, int count) {
		if (count > 0) {
			// Each run schedules the next one, so the chain stays on the main server thread and
			// does not grow the stack. With count 60 and a 10-tick delay the display lasts 600
			// ticks, about 30 seconds at 20 ticks per second. A count of zero or less schedules
			// nothing.
			getServer().getScheduler().scheduleSyncDelayedTask(this, new Runnable() {
				public void run() {
					particleTick(player, particleLocation);
					particleClock(player, particleLocation, count - 1);
				}
			}, 10);
		}
	}

	
	// This method shows particles at the device locations
	private void particleTick(Player player, Location[] particleLocation) {
		for (int particleIndex=0; particleIndex < particleLocation.length; particleIndex++) {
			// A count of 1 with zero offsets and zero speed spawns one stationary spark at each
			// location. Only the given player sees the particles.
			player.spawnParticle(Particle.FIREWORKS_SPARK, particleLocation[particleIndex], 1, 0, 0, 0, 0);
		}
		
	} // particleTick

	
    // This event is triggered when a player quits.
	@EventHandler(priority = EventPriority.MONITOR)
	public void playerQuitEventHandler(PlayerQuitEvent event) {

		// Revoke all player access they have allowed, based on their UUID
		if ((allowMap.size() > 0) && (allowMap.containsKey(event.getPlayer().getUniqueId()))) {
			// Permissions live only in memory and are keyed by owner. They end when the owner
			// quits or the server restarts. Lists in which the quitting player is an allowed
			// player are left as they are.
			allowMap.remove(event.getPlayer().getUniqueId());
		}
		
	} // end playerQuitEventHandler
	
	
    // This event is triggered when a play breaks a block
	@EventHandler(priority = EventPriority.MONITOR)
	public void blockBreakEventHandler(BlockBreakEvent event) {

		// No need to duplicate work, thank you very much
		if (! event.isCancelled()) {

    		// Open a connection
    		Connection connection = sqlOpen(dbName);
			// MONITOR runs after the other priorities, and cancelled breaks are skipped, so a
			// record is dropped only for breaks that actually happen.
			try {
        		PreparedStatement statement = null;
        		
    			// Check if the device is already recorded in the database
        		int count = 0;
        		// There is no device() check here, so a row at this location is removed whatever
        		// type of block is broken.
        		statement = connection.prepareStatement("select * from device where world=? and locx=? and locy=? and locz=? order by player; ");
        		statement.setString(1, hexEncode(event.getBlock().getLocation().getWorld().getUID().toString()));
        		statement.setLong(2, event.getBlock().getX());
        		statement.setInt(3, event.getBlock().getY());
        		statement.setLong(4, event.getBlock().getZ());
        		ResultSet data = sqlQuery(connection, statement);
		        // Only the existence of a first row matters; the delete below removes every row at
		        // the location.
		        if (data.next()) {
	        		count ++;
		        }
		        
		        if (count > 0) {
        			// This device already exists in our device map, so remove it
		    		statement = connection.prepareStatement("delete from device where world=? and locx=? and locy=? and locz=?; ");
	        		statement.setString(1, hexEncode(event.getBlock().getLocation().getWorld().getUID().toString()));
	        		statement.setLong(2, event.getBlock().getX());
	        		statement.setInt(3, event.getBlock().getY());
	        		statement.setLong(4, event.getBlock().getZ());
	        		sqlUpdate(connection, statement);
		        }
		        
			} catch (SQLException oops) {
				logger.severe("[" + pdfFile.getName() + "] SQL Exception: '" + oops.getErrorCode() + "'. " );
				oops.printStackTrace();
			} catch(Exception oops) {
				logger.severe("[" + pdfFile.getName() + "] Exception: '" + oops.getMessage() + "'. " );
	    		oops.printStackTrace(System.err);
			} finally {
	    		
				sqlClose(connection);
			}
		}
		
	} // end blockBreakEventHandler

	
    // This event is triggered when a play places a block
	@EventHandler(priority = EventPriority.MONITOR)
	public void blockPlaceEventHandler(BlockPlaceEvent event) {

		// No need to duplicate work, thank you very much
		if (! event.isCancelled()) {

			// Only placements that stand and are of a device type are recorded. The placing player
			// becomes the owner.
			Block block = event.getBlock();
			if (device(block.getType())) {
	
	    		// Open a connection
	    		Connection connection = sqlOpen(dbName);
    			try {
    				
	    			// Check if the device is already recorded in the database
	        		PreparedStatement statement = connection.prepareStatement("select * from device where world=? and locx=? and locy=? and locz=? order by player; ");
	        		statement.setString(1, hexEncode(event.getBlock().getLocation().getWorld().getUID().toString()));
	        		statement.setLong(2, event.getBlock().getX());
	        		statement.setInt(3, event.getBlock().getY());
	        		statement.setLong(4, event.getBlock().getZ());
	        		ResultSet data = sqlQuery(connection, statement);
	        		int count = 0;
			        if (data.next()) {
		        		count ++;
			        }
			        
			        // Every row at this location is deleted before the insert below. That keeps
			        // one row per location through this path, owned by the latest placer.
			        if (count > 0) {
	        			// This device already exists in our device map, so remove it
			    		statement = connection.prepareStatement("delete from device where world=? and locx=? and locy=? and locz=?; ");
		        		statement.setString(1, hexEncode(event.getBlock().getLocation().getWorld().getUID().toString()));
		        		statement.setLong(2, event.getBlock().getX());
		        		statement.setInt(3, event.getBlock().getY());
		        		statement.setLong(4, event.getBlock().getZ());
		        		sqlUpdate(connection, statement);
			        }
			        
	    			// Add the device to our device map
	    			statement = connection.prepareStatement("insert into device values(?, ?, ?, ?, ?); ");
	    			// The owner and world are stored as hex-encoded UUID strings. Every lookup
	    			// must encode its keys the same way.
	    			statement.setString(1, hexEncode(event.getPlayer().getUniqueId().toString()));
	        		statement.setString(2, hexEncode(event.getBlock().getLocation().getWorld().getUID().toString()));
	        		statement.setLong(3, event.getBlock().getX());
	        		statement.setInt(4, event.getBlock().getY());
	        		statement.setLong(5, event.getBlock().getZ());
	    			sqlUpdate(connection, statement);
	    			
    			} catch (SQLException oops) {
    				logger.severe("[" + pdfFile.getName() + "] SQL Exception: '" + oops.getErrorCode() + "'. " );
    				oops.printStackTrace();
    			} catch(Exception oops) {
    				logger.severe("[" + pdfFile.getName() + "] Exception: '" + oops.getMessage() + "'. " );
    	    		oops.printStackTrace(System.err);
    			} finally {
    	    		
    				sqlClose(connection);
    			}
			}
		}

	} // end blockPlaceEventHandler	
	

    // This event is triggered when a player interacts with something.
    @EventHandler(priority = EventPriority.LOW)
    public void playerInteractEventHandler(PlayerInteractEvent event) {

		// Open a connection
		Connection connection = sqlOpen(dbName);

		// This runs at LOW priority, so a cancellation set here is seen by handlers at later
		// priorities. A connection is opened for every interaction, including clicks on air, and
		// the finally block closes it on every return path.
		try {
			Player player = event.getPlayer();
			boolean protect = false;
			String thing = null;
			
			if (event.getClickedBlock() != null) {
				thing = event.getClickedBlock().getType().name();
				if (device(event.getClickedBlock().getType())) {
        			
        			// Check if the device is already recorded in the database
        			Location blockLocation = event.getClickedBlock().getLocation();
            		PreparedStatement statement = connection.prepareStatement("select * from device where world=? and locx=? and locy=? and locz=? order by player; ");
	        		statement.setString(1, hexEncode(blockLocation.getWorld().getUID().toString()));
	        		statement.setLong(2, blockLocation.getBlockX());
	        		statement.setInt(3, blockLocation.getBlockY());
	        		statement.setLong(4, blockLocation.getBlockZ());
            		ResultSet data = sqlQuery(connection, statement);
    		        // Only the first row is read. Because rows are ordered by player, if several
    		        // rows share this location the owner whose encoded UUID sorts first decides.
    		        if (data.next()) {
            			UUID uuid = UUID.fromString(hexDecode(data.getString("player")));
						// The owner is never restricted. Any other player is blocked unless the
						// owner's allow list names them.
						if (! uuid.equals(player.getUniqueId())) {
		    	    		protect = true;
		    	    		
		    	    		// The player may have explicit tamper permission from the device owner
		    				if ((allowMap.size() > 0) && (allowMap.containsKey(uuid))) {
		    					List<UUID> allowList = allowMap.get(uuid);
		    					if (allowList.size() > 0) {
			    					for (int allowIndex = 0; (allowIndex < allowList.size()) && protect; allowIndex ++) {
			    						if (allowList.get(allowIndex).equals(player.getUniqueId())) {
			    							protect = false;
			    						}
			    					}
		    					}
		    				}
						}
        		        
					}
				}
			}
			
			// thing stays null when nothing was clicked, but protect is then false, so the method
			// returns before thing is used.
			if (! protect) {
				// Nothing to do
				return;
			}
        	
			// Material names use underscores. For example, "COMPARATOR" and "NOTE_BLOCK" become
			// "comparator" and "note block" for the message.
			thing = stringFindReplace(thing, "_", " ").toLowerCase();
			// Non-ops are always refused. Ops pass only while holding a debug stick in either
			// hand, and then the event is left untouched.
			if (! player.isOp()) {
    			// You're not OP
    			player.sendMessage("<DEVICE> This " + thing + " belongs to someone else and is protected. ");
    			event.setCancelled(true);
				return;
			} else {
				// I am OP
				if (! opStick(player)) {
					// You're OP but not wielding a stick
        			player.sendMessage("<DEVICE> {PlayerInteractEvent} This " + thing + " belongs to someone else and is protected.  You need to be wielding your OP stick to tamper with it! ");
    				event.setCancelled(true);
					return;
				}
			}

		} catch (SQLException oops) {
			logger.severe("[" + pdfFile.getName() + "] SQL Exception: '" + oops.getErrorCode() + "'. " );
			oops.printStackTrace();
		} catch(Exception oops) {
			logger.severe("[" + pdfFile.getName() + "] Exception: '" + oops.getMessage() + "'. " );
    		oops.printStackTrace(System.err);
		} finally {
    		
			sqlClose(connection);
		}

	} // playerInteractEventHandler
	

    // This event is triggered when a liquid flows (or a dragon egg teleports) from one block to another.
	// Recorded devices are shielded from it.
    @EventHandler(priority = EventPriority.LOW)
    public void blockFromToEventHandler(BlockFromToEvent event) {

		// Open a connection
		Connection connection = sqlOpen(dbName);

		try {
			// The source and destination blocks are checked separately, and either one being a
			// recorded device cancels the flow. device() is tested first, so flows between
			// ordinary blocks never touch the database.
			boolean protect = false;
			
			if (event.getBlock() != null) {
				if (device(event.getBlock().getType())) {

        			// Check if the device is already recorded in the database
					Location blockLocation = event.getBlock().getLocation();
	        		PreparedStatement statement = connection.prepareStatement("select * from device where world=? and locx=? and locy=? and locz=? order by player; ");
	        		statement.setString(1, hexEncode(blockLocation.getWorld().getUID().toString()));
	        		statement.setLong(2, blockLocation.getBlockX());
	        		statement.setInt(3, blockLocation.getBlockY());	
	        		statement.setLong(4, blockLocation.getBlockZ());
	        		ResultSet data = sqlQuery(connection, statement);
    		        if (data.next()) {
    		        	protect = true;
    		        }
				}
			}
			if (event.getToBlock() != null) {
				if (device(event.getToBlock().getType())) {
        			
        			// Check if the device is already recorded in the database
					Location blockLocation = event.getToBlock().getLocation();
	        		PreparedStatement statement = connection.prepareStatement("select * from device where world=? and locx=? and locy=? and locz=? order by player; ");
	        		statement.setString(1, hexEncode(blockLocation.getWorld().getUID().toString()));
	        		statement.setLong(2, blockLocation.getBlockX());
	        		statement.setInt(3, blockLocation.getBlockY());	
	        		statement.setLong(4, blockLocation.getBlockZ());
	        		ResultSet data = sqlQuery(connection, statement);
    		        if (data.next()) {
    		        	protect = true;
    		        }
				}
			}
			
			if (protect) {
				event.setCancelled(true);
			}

		} catch (SQLException oops) {
			logger.severe("[" + pdfFile.getName() + "] SQL Exception: '" + oops.getErrorCode() + "'. " );
			oops.printStackTrace();
		} catch(Exception oops) {
			logger.severe("[" + pdfFile.getName() + "] Exception: '" + oops.getMessage() + "'. " );
    		oops.printStackTrace(System.err);
		} finally {
    		
			sqlClose(connection);
		}
        	
	} // end blockFromToEventHandler
	
	
}
