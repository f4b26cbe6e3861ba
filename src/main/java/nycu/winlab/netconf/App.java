package nycu.winlab.netconf;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Inet4Address;
import java.net.UnknownHostException;
import java.util.Scanner;

public class App 
{
    public static void main( String[] args )
    {
        
    	//ONOS IP validation and Connect check
    	int OnosInvalid = 0; // 0 = valid, 1 = invalid (ask again)
    	String OnosIp = "";
    	// One Scanner for every prompt: a new one would miss the lines that an earlier one buffered.
    	Scanner InputSC = new Scanner(System.in);
   	
    	// Repeats until the IP parses and ONOS echoes the marker text back.
    	do{
    		System.out.print("Please enter the ONOS IP address: ");
    		//get ONOS IP string
    		OnosIp = InputSC.nextLine();
    		//ONOS IP address valid check
    		if(isValidInet4Address(OnosIp)){
     			System.out.println("The ONOS IP address is: " + OnosIp + "\n");
    			//Check if connect to ONOS
     			OnosInvalid = 0;
     			String CheckOnosCmd = "onos " + OnosIp + " shell:echo onosclitest";
     			String CheckOnosMsg = executeCommand(CheckOnosCmd);
     			//ONOS connected check
     			if(CheckOnosMsg.contains("onosclitest")){
     				//Check if netconf app activated
     				String CheckNcfAppCmd = "onos " + OnosIp + " apps -a -s";
     				String CheckNcfAppMsg = executeCommand(CheckNcfAppCmd);
     				// This is a substring match over the whole active-app listing. Both apps are
     				// activated unless each of them appears in it.
     				if(!CheckNcfAppMsg.contains("org.onosproject.netconf") || !CheckNcfAppMsg.contains("org.onosproject.drivers.netconf")){
     					//Activated netconf and drivers.netconf app
     					String ActNcfCmd = "onos " + OnosIp + " app activate org.onosproject.netconf org.onosproject.drivers.netconf";
     					executeCommand(ActNcfCmd);
     				}
     			}else{
     				System.out.println("Connect to ONOS fail, please check ONOS status and try again.");
     				OnosInvalid = 1;
     			}
    		}else{
    			System.out.print("The IP address " + OnosIp + " isn't valid, please try again.\n");
    			OnosInvalid = 1;
    		}
    	}while(OnosInvalid == 1);
    	//Device configuration check.
    	
    	try {
			// Fixed pause before the device list and logs are read. An interrupt only prints a
			// message and continues.
			Thread.sleep(2000);      		
    	} catch (InterruptedException ex) {
    		System.out.println(ex + "\n Wait for device callhome message.");
    	}
    	String CheckDeviceCmd = "onos " + OnosIp + " devices";
    	String CheckDeviceCHInfoCmd = "onos " + OnosIp + " log:display | grep \"NetconfCallHomeServer\" | tail -n 1";
    	String CheckDeviceCHWarnCmd = "onos " + OnosIp + " log:display | grep \"Server key did not validate\" | tail -n 1";
    	String DeviceIp = "";
    	
    	//check exist device and active device
    	String CheckDeviceMsg = executeCommand(CheckDeviceCmd);
    	String CheckDeviceCHInfoMsg = executeCommand(CheckDeviceCHInfoCmd);
    	String CheckDeviceCHWarnMsg = executeCommand(CheckDeviceCHWarnCmd);
    	
    	// Registration runs unless the devices listing shows both the callhome flag and a
    	// connected status.
    	if(!CheckDeviceMsg.contains("callhome=true") || !CheckDeviceMsg.contains("local-status=connected")) {
    		//try to catch device callhome log
    		if(CheckDeviceCHWarnMsg.contains("Server key did not validate") && CheckDeviceCHInfoMsg.contains(DeviceIp)) {
    			//catch device IP
    			String[] CHInfoParts = CheckDeviceCHInfoMsg.split("/");
    			String[] DeviceAddrParts = CHInfoParts[1].split(":");
    			DeviceIp = DeviceAddrParts[0];
    			
    			//get ssh-key
    			String GetSshKeyCmd = "ssh-keyscan -p 830 "+ DeviceIp;
    			String SshKeyMsg = executeCommand(GetSshKeyCmd);
    			//slice unused string and trim end line symbol.
    			String[] SshKeyParts = SshKeyMsg.split("\n")[0].split(":");
    			if(SshKeyParts.length < 2) {
    				System.out.println("Can't get the device SSH key, please check the device status and try again.");
    				System.exit(0);
    			}
    			// Takes the first key line (ssh-keyscan prints one for each key type), then the text
    			// after its first ':' and drops its first four characters. For a
    			// non-default port ssh-keyscan prints "[host]:830 ssh-rsa AAAA...", so piece [1]
    			// is "830 ssh-rsa AAAA..." and substring(4) leaves "ssh-rsa AAAA...". Newlines are
    			// already gone with the other lines, so the key fits on one line of the JSON string.
    			String SshKey = SshKeyParts[1].substring(4);
    			
    			//write json
				String JsonFile = "{ \n"
        				+ " \"devices\":{\n"
        				+ "   \"netconf:0.0.0.1:830\": { \n"
        				+ "      \"netconf-ch\": { \n"
        				+ "        \"server-key\": \""+SshKey+"\",\n"
        				+ "        \"username\": \"netconf\",\n"
        				+ "        \"password\": \"<password>\"\n"
        				+ "       },\n"
        				+ "       \"basic\": {\n"
        				+ "          \"driver\": \"netconf\""
        				+ "}"
        				+ "}"
        				+ "}"
        				+ "}";
        		// Try-with-resources closes the file. A write failure is only reported, and the
        		// upload below still runs.
        		try (PrintStream out = new PrintStream(new FileOutputStream("/tmp/callhome.json"))) {
    				out.print(JsonFile);
    		    } catch (IOException e) {
    		        e.printStackTrace();
    		        System.out.println("Create callhome.json fault");
    		    }
				//execute onos-netcfg add config
				String UploadJson = "onos-netcfg " + OnosIp + " /tmp/callhome.json";
				executeCommand(UploadJson);
				
    		}else {
    			System.out.println("Can't catch the device Callhome message, please check the device status and try again.");
    			// Ends the program when no callhome message is found; the command loop is never
    			// reached.
    			System.exit(0);
    		}
    	}
    	
    	//Interactive command loop
  
    	System.out.println("\nNETCONF Application Commands:\n" + 
		    				"device: Check device information and status.\n" + 
		    				"get: Retrieve running configuration and device state information from specified device.\n" + 
		    				"get-config: Gets the configuration of the specified type from the " +
		    				"specified device.\n" + 
	    					"get-cap: Retrieve device capabilities.\n" +
    						"edit-config: Configure the network device.\n" + 
    						"exit: Exit NETCONF command line program.\n" + 
    						"help: Display information about NETCONF commands.\n");
    	
    	int exitFlag = 0;
    	do{

    		System.out.print("Please enter the NETCONF command: ");
    		String netconf = InputSC.nextLine();
    		
			// Matches the whole line exactly and case-sensitively. Arrow cases do not fall
			// through.
			switch (netconf){
				case "device", "devices"-> {
					String OutputDevicesMsg = executeCommand(CheckDeviceCmd);
					System.out.println(OutputDevicesMsg);
				}
				case "get" -> {
					String GetCmd = "onos " + OnosIp + " netconf-get " + "netconf:0.0.0.1:830";
					String OutputGetMsg = executeCommand(GetCmd);
					System.out.println(OutputGetMsg);
				}
				case "get-cap", "get-capability" -> {
					String GetCapCmd = "onos " + OnosIp + " netconf-get-cap " + "netconf:0.0.0.1:830";
					String OutputCapMsg = executeCommand(GetCapCmd);
					System.out.println(OutputCapMsg);
				}
				case "get-config" -> {
					String GetCfgCmd = "onos " + OnosIp + " netconf-get-config " + "netconf:0.0.0.1:830";
					String OutputGCMsg = executeCommand(GetCfgCmd);
					System.out.println(OutputGCMsg);
				}
				case "edit-config" -> {
					System.out.print("Please enter the XML path: ");
					String XmlPath = InputSC.nextLine();
					String EditCfgCmd = "onos " + OnosIp + " netconf-rpc-test netconf:0.0.0.1:830 " + XmlPath;
					String OutputEditCfgMsg = executeCommand(EditCfgCmd);
					System.out.println(OutputEditCfgMsg);
				}
				case "exit" -> {
					// Ends the loop after this pass.
					exitFlag = 1;
					System.out.println("Exit NETCONF command line application");
				}
				case "help" -> {
					System.out.println("\nNETCONF Application Commands:\n" + 
		    				"device: Check device information and status.\n" + 
		    				"get: Retrieve running configuration and device state information from specified device.\n" + 
		    				"get-config: Gets the configuration of the specified type from the " +
		    				"specified device.\n" + 
	    					"get-cap: Retrieve device capabilities.\n" +
    						"edit-config: Configure the network device.\n" + 
    						"exit: Exit NETCONF command line program.\n" + 
    						"help: Display information about NETCONF commands.\n");
				}
				default -> System.out.println("Not supported, please use help command.");
			}
    	}while(exitFlag == 0);
    }
    // function to execute command
    public static String executeCommand(String command) {

        StringBuffer output = new StringBuffer();

        try {
            Process process = Runtime.getRuntime().exec(command);
            // Output is read while the process runs, so that it never blocks on a full pipe, and
            // then its exit is awaited. Only stdout is collected; stderr never reaches the
            // returned text.
            BufferedReader reader =
                            new BufferedReader(new InputStreamReader(process.getInputStream()));

            String line = "";
            while ((line = reader.readLine())!= null) {
                output.append(line + "\n");
            }
            process.waitFor();

        } catch (Exception e) {
            // On any exception the text gathered so far is returned, often an empty string.
            // Callers then fail their contains() checks, so the ONOS connection check asks for the
            // IP again.
            e.printStackTrace();
        }

        return output.toString();

    }
    //function to check valid IP address
    public static boolean isValidInet4Address(String ip) {
        // getByName would also resolve hostnames. Requiring the resolved address to equal the
        // input means only a literal dotted IPv4 address in canonical form passes.
        try
        {
            // valid only if the resolved host address equals the input literal
            return Inet4Address.getByName(ip).getHostAddress().equals(ip);
        }
        catch (UnknownHostException ex)
       {
           // getByName method will throw UnknownHostException if unable to resolve it
           return false;
       }
    }
 }
