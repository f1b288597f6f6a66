package com.sytadex.stubs;

import org.elasticmq.NodeAddress;
import org.elasticmq.rest.sqs.SQSRestServer;
import org.elasticmq.rest.sqs.SQSRestServerBuilder;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClientBuilder;

/**
 * SQS for 002's PIN queues: ElasticMQ, embedded, on 127.0.0.1 at the data file's port, with the
 * data file's queues created at start. Queue URLs: http://127.0.0.1:PORT/000000000000/NAME; the AWS
 * SDK sends each request to the host of the queue URL it is given.
 */
final class Sqs {

	private final SQSRestServer server;

	private Sqs(SQSRestServer server) {
		this.server = server;
	}

	static Sqs start(Data data) {
		System.setProperty("aws.java.v1.disableDeprecationAnnouncement", "true");
		SQSRestServer server = SQSRestServerBuilder.withInterface("127.0.0.1").withPort(data.sqsPort)
				.withServerAddress(new NodeAddress("http", "127.0.0.1", data.sqsPort, "")).withAWSAccountId("000000000000").start();
		server.waitUntilStarted();
		AmazonSQS client = AmazonSQSClientBuilder.standard()
				.withEndpointConfiguration(new EndpointConfiguration("http://127.0.0.1:" + data.sqsPort, "ap-northeast-1"))
				.withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("stub", "stub"))).build();
		data.sqsQueues.forEach(client::createQueue);
		client.shutdown();
		return new Sqs(server);
	}

	void stop() {
		server.stopAndWait();
	}
}
