/*
 * Lists the in-progress multipart uploads of one S3-compatible bucket and appends each one as a
 * CSV row to multipart_uploads.csv in the working directory, then adds a total row. main gets the
 * bucket, endpoint, access key and secret key from the command line or from stdin prompts. It
 * builds a client and checks the bucket with a HEAD request before listing. getMPUs pages through
 * the listing and passes each page to ProcessResults, which formats the rows and hands each one to
 * WriteToCSV. The file is opened in append mode, so rows from earlier runs are kept.
 */
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.HeadBucketRequest;
import com.amazonaws.services.s3.model.ListMultipartUploadsRequest;
import com.amazonaws.services.s3.model.MultipartUpload;
import com.amazonaws.services.s3.model.MultipartUploadListing;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

public class MPULister {

	/**
	 * One reader over stdin is shared by every getResponse call, so prompted values are read line
	 * by line in prompt order.
	 */
	private final BufferedReader br = new BufferedReader(new InputStreamReader(System.in));

	public static void main(String[] args) {
		MPULister mpulister = new MPULister();
		// prompt for arguments if none previously entered
		if (args.length == 0) {
			args = mpulister.argPrompt();
		} else if (args.length > 0 && (args.length != 4)) {
			System.out.println("Argument error: Enter in this order: bucket name, endpoint address, access key, secret key. "); 
			return;
		}
		
		String BucketName = args[0];
		String Endpoint = args[1];
		String AccessKey = args[2];
		String SecretKey = args[3];

		/* Create Client */
		BasicAWSCredentials awsCreds = new BasicAWSCredentials(AccessKey, SecretKey);
		
		// The region string is used only for signing, and requests go to the given endpoint.
		AwsClientBuilder.EndpointConfiguration ec = new AwsClientBuilder.EndpointConfiguration(Endpoint, "us-east-1");

		AmazonS3 s3Client = AmazonS3ClientBuilder.standard()
				.withCredentials(new AWSStaticCredentialsProvider(awsCreds))
				.withEndpointConfiguration(ec)
				.build();
		
		/* Setup Request */
		ListMultipartUploadsRequest MPUReq = new ListMultipartUploadsRequest(BucketName);
		
		//test success of client build with bucket name and access credentials
		try {
			HeadBucketRequest testReq = new HeadBucketRequest(BucketName);
			// HEAD fails on a wrong endpoint, bad keys or a missing bucket, and the exception is
			// printed and the program returns before any CSV is written.
			s3Client.headBucket(testReq);
		} catch (Exception e) {
			System.out.println(e);
			return;
		}
		
		System.out.println("Connection Successful. ");

		/* Make Request */
		mpulister.getMPUs(s3Client, MPUReq);
		
		System.out.println("Success. Exiting...");	
	}
	
	public String[] argPrompt() {
		String[] args = new String[4];
		System.out.println("Enter bucket name: ");
		args[0] = getResponse();
		
		System.out.println("Enter endpoint address: ");
		args[1] = getResponse();
		
		System.out.println("Enter access key: ");
		args[2] = getResponse();
		
		System.out.println("Enter secret key: ");
		args[3] = getResponse();
		
		return args;
	}
	
	public String getResponse() {
    	String response = "";
		try {
			// readLine returns null at end of input, and on an IOException the empty string is
			// kept.
			response = br.readLine();
		} catch (IOException e) {
			System.out.println(e);
		}
		
		return response;
	}
	
	public void getMPUs(AmazonS3 s3Client, ListMultipartUploadsRequest MPUReq) {
		MultipartUploadListing listing;
		int total = 0; // total MPUs
		
		System.out.println("Fetching Multipart Uploads... ");
		
		do {
			// Get and store portion of the multipart uploads in local list
			listing = s3Client.listMultipartUploads(MPUReq);
			List<MultipartUpload> results = listing.getMultipartUploads();
			// ProcessResults returns the page size, so total sums the uploads over all pages.
			total += ProcessResults(results);
			
			// clear the list and set starting points for next get
			results.clear();
			// The same request object is mutated so the next call starts after the last upload of
			// this page.
			MPUReq.setKeyMarker(listing.getNextKeyMarker());
			MPUReq.setUploadIdMarker(listing.getNextUploadIdMarker());
		} while (listing.isTruncated());	// repeat until scanned through all multipart uploads in bucket
		
		// For example, pages of 1000, 1000 and 5 uploads give the row "Total MPUs,2005".
		String rowTotalMPU = "Total MPUs," + total + "\n";
		try {
			WriteToCSV(rowTotalMPU);
		} catch (IOException e) {
			System.out.println(e);
		}	
	}

	public int ProcessResults(List<MultipartUpload> results) {
		int i;
		for (i = 0; i < results.size(); i++) {
			/* parse information and write to CSV file */
			String rowToWrite = i + ",";
			
			// get MPU upload info
			MultipartUpload mpu = results.get(i);
			
			rowToWrite += mpu.getInitiated().toString();
			rowToWrite += ",";
			// a key with a comma, quote or line break is quoted, its quotes doubled
			String key = mpu.getKey();
			// For example, a,b becomes "a,b", and say"x becomes "say""x".
			if (key.matches("(?s).*[,\"\r\n].*")) {
				key = "\"" + key.replace("\"", "\"\"") + "\"";
			}
			rowToWrite += key;
			rowToWrite += ",";
			rowToWrite += mpu.getUploadId();
			rowToWrite += "\n";

			try {
				WriteToCSV(rowToWrite);
			} catch (IOException e) {
				System.out.println(e);
			}
		}
		// After the loop i equals results.size(), which counts rows whose write failed too.
		return i;
	}

	public void WriteToCSV(String rowToWrite) throws IOException {
		File fileName = new File("./multipart_uploads.csv");
		// The header is written only when the file is created, so appending to an existing file
		// adds no second header.
		if (!fileName.exists()) {	// if file doesn't exist, then create it
			System.out.println("Creating " + fileName.getName() + "...");
			fileName.createNewFile();
			
			BufferedWriter bw = new BufferedWriter(new FileWriter(fileName, true));
			bw.write("Number on Page,Initiated,Key,Upload ID\n");
			bw.flush();
			bw.close();
		}

		// Each row reopens and closes the file, so earlier rows are already on disk if a later
		// write fails.
		BufferedWriter bw = new BufferedWriter(new FileWriter(fileName, true));
		bw.write(rowToWrite);
		bw.flush();
		bw.close();
	}
}
