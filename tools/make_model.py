#!/usr/bin/python3
"""Makes src/main/assets/chart_model.enc: a small ONNX model that gives each patch the code of the
palette colour nearest to the mean colour of its central 16x16, encrypted as recognizeChart reads it
(nonce(12) | AES-256-GCM ciphertext+tag, key = deriveKey("com.zalvolio.pingdou") in Index.kt).
Run from the project's root: /usr/bin/python3 tools/make_model.py"""
import hashlib
import os

import numpy as np
import onnx
from onnx import TensorProto, helper, numpy_helper
from cryptography.hazmat.primitives.ciphers.aead import AESGCM

# code -> RGB; keep README.md in step.
PALETTE = [(0, 0, 0), (255, 255, 255), (255, 0, 0), (0, 255, 0), (0, 0, 255), (255, 255, 0)]
PACKAGE = "com.zalvolio.pingdou"

p = np.array(PALETTE, dtype=np.float32) / 255 - 0.5          # palette in the model's input space
init = [
    numpy_helper.from_array(np.array([8, 8], np.int64), "starts"),
    numpy_helper.from_array(np.array([24, 24], np.int64), "ends"),
    numpy_helper.from_array(np.array([2, 3], np.int64), "axes"),
    # logit_k = 2 p_k . x - |p_k|^2 = |x|^2 - |x - p_k|^2: the nearest colour scores highest
    numpy_helper.from_array(2 * p, "weight"),
    numpy_helper.from_array(-(p * p).sum(axis=1), "bias"),
]
nodes = [
    helper.make_node("Slice", ["patch", "starts", "ends", "axes"], ["centre"]),
    helper.make_node("GlobalAveragePool", ["centre"], ["pooled"]),
    helper.make_node("Flatten", ["pooled"], ["mean"]),
    helper.make_node("Gemm", ["mean", "weight", "bias"], ["logits"], transB=1),
]
graph = helper.make_graph(
    nodes, "nearest_colour",
    [helper.make_tensor_value_info("patch", TensorProto.FLOAT, ["N", 3, 32, 32])],
    [helper.make_tensor_value_info("logits", TensorProto.FLOAT, ["N", len(PALETTE)])],
    init)
model = helper.make_model(graph, opset_imports=[helper.make_opsetid("", 13)])
model.ir_version = 7
onnx.checker.check_model(model)

key = hashlib.sha256(("KEY_MARKER_PART_1" + "KEY_MARKER_PART_2" + PACKAGE).encode()).digest()
nonce = os.urandom(12)
blob = nonce + AESGCM(key).encrypt(nonce, model.SerializeToString(), None)
with open("src/main/assets/chart_model.enc", "wb") as f:
    f.write(blob)
print(len(blob), "bytes written")
