% The sensor types this node knows.
sensorType(temperature).
sensorType(humidity).
sensorType(smoke).
sensorType(light).
